package com.elmetia.page;

import android.view.animation.Animation;

/**
 * Base page that can supply enter and exit animations.
 */
public abstract class AnimatedPage {
	protected boolean animating;

	/**
	 * Pages start displayed. Nothing here sets this back to true after markHidden.
	 */
	private boolean displayed = true;

	/**
	 * Built once, so that close() starts the same animation it set its end listener on.
	 */
	private Animation exitAnimation;

	protected Animation createExitAnimation(){
		return null;
	}

	/**
	 * When the page is hidden, call this method.
	 */
	public void markHidden() {
		displayed = false;
	}

	/**
	 * Returns false once markHidden() has been called.
	 */
	public boolean isDisplayed() {
		return displayed;
	}

	/**
	 * Subclasses override createEnterAnimation and createExitAnimation.
	 */
	public Animation getEnterAnimation() {
		return createEnterAnimation();
	}

	public Animation createEnterAnimation() {
		return null;
	}

	public Animation getExitAnimation() {
		if (exitAnimation == null) {
			exitAnimation = createExitAnimation();
		}
		return exitAnimation;
	}

	public void onEnterAnimation(Animation animation){

	}

	public void onExitAnimation(Animation animation){

	}

	protected void prepareAnimation() {
		
	}
	
	protected void playEnterAnimation() {
		
	}
	
	protected void playExitAnimation() {

	}
	
	protected void clearAnimation(){
		
	}

	public void onResume() {

	}

	public void onPause() {

	}


}
