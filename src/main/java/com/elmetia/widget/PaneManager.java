/*
 * Keeps a stack of PaneControllers in step with the children of one ViewFlipper, with the top of
 * the stack as the last, displayed child. push pauses the current top and shows the new pane. pop
 * shows the pane below and destroys the popped one once its out-animation ends, or at once when
 * there is no animation. destroy tears everything down. Controllers learn their manager through
 * attach and lose it through detach.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import java.util.Stack;

public class PaneManager {

	private ViewFlipper flipper;
	private Stack<PaneController> controllers;
	// The pane popped with an out-animation that has not ended yet.
	private PaneController leaving;

	public PaneManager(Context context) {
		controllers = new Stack<PaneController>();
		flipper = new ViewFlipper(context);
	}

	public void push(final Context context,
			final PaneController controller, Animation in, Animation out) {
		PaneController aboveController = peek();
		if (aboveController != null) {
			aboveController.onPause(context);
		}
		controllers.push(controller);
		controller.attach(context, this);
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.addView(controller.getView());
		if (in != null) {
			// setAnimationListener replaces any earlier listener, so if the same in-animation
			// object is reused, only the most recently pushed controller is resumed by it. The new
			// pane resumes when the slide-in starts, not when it ends.
			in.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					controller.onResume(context);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}
		// The new view is the last child, so with 3 children this shows index 2.
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
		if (in == null) {
			controller.onResume(context);
		}
	}

	public void pop(final Context context, Animation in, Animation out) {
		// Throws EmptyStackException when no pane is pushed. The uncovered pane, paused when it was
		// covered, is resumed here.
		final PaneController controller = controllers.pop();
		// A pane still sliding out from an earlier pop is destroyed and removed now: its listener
		// is lost when the same out-animation is passed again, and its view would shift the index
		// shown below.
		if (leaving != null) {
			leaving.onDestroy(context);
			flipper.removeView(leaving.getView());
			leaving = null;
		}
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		if (out != null) {
			leaving = controller;
			out.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Acts only if no later pop has already taken over and destroyed this pane.
					if (leaving == controller) {
						leaving = null;
						controller.onDestroy(context);
						flipper.removeView(controller.getView());
					}
				}
			});
			// The popped view is still the last child here, so count minus 2 is the pane uncovered
			// below it: with 3 children, index 1 is shown while index 2 slides out.
			flipper.setDisplayedChild(flipper.getChildCount() - 2);
		} else {
			flipper.setDisplayedChild(flipper.getChildCount() - 2);
			controller.onDestroy(context);
			flipper.removeView(controller.getView());
		}
		PaneController uncovered = peek();
		if (uncovered != null) {
			uncovered.onResume(context);
		}
	}

	public void remove(Context context, PaneController controller) {
		if (controller != null) {
			// Animations are cleared first so that removing a view does not play the flipper's
			// transitions. Unlike pop, nothing is resumed here.
			resetAnimations();
			flipper.removeView(controller.getView());
			boolean removed = controllers.remove(controller);
			// onDestroy runs only when the controller was on the stack.
			if (removed) {
				controller.onDestroy(context);
			}
		}
	}

	public PaneController peek() {
		if (!controllers.isEmpty()) {
			return controllers.peek();
		} else {
			return null;
		}
	}

	public View getView() {
		return flipper;
	}

	/**
	 * Sets both fields to null, so no other method can be used afterward; a second call to destroy
	 * does nothing.
	 */
	public void destroy(Context context) {
		if (controllers != null) {
			for (PaneController c : controllers) {
				c.detach();
				c.onDestroy(context);
			}
			controllers.clear();
			controllers = null;
		}
		if (flipper != null) {
			resetAnimations();
			flipper.removeAllViews();
			flipper = null;
		}
	}

	private void resetAnimations() {
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
	}

	/**
	 * Calls onRestart on the top pane, not onResume.
	 */
	public void resumeTop(Context context) {
		PaneController c = peek();
		if (c != null) {
			c.onRestart(context);
		}
	}

	public int size() {
		return controllers.size();
	}
}
