/*
 * Base class for one pane on a PaneManager stack. It builds its view lazily on the first attach,
 * keeps that view across later attaches, and receives pause, resume, restart and destroy callbacks
 * from the manager.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;

import com.lanvotec.util.KTLog;

public abstract class PaneController {

	private View view;
	private PaneManager manager;
	private boolean destroyed;
	private static final String TAG = PaneController.class.getSimpleName();

	public PaneController(Context context) {
		// onCreate runs from this constructor, before any subclass field initializers, so
		// overrides must not rely on subclass fields.
		onCreate(context);
	}

	void attach(Context context, PaneManager manager) {
		this.manager = manager;
		// The view is created only once; a later attach only updates the manager.
		if (view == null) {
			view = createView(context);
			onViewCreated(context, view);
		}
	}

	void detach() {
		manager = null;
	}

	protected void onCreate(Context context) {
		KTLog.v(TAG, "onCreate");
	}

	protected void onDestroy(Context context) {

		// Overrides must call super so that isDestroyed() reports true after destruction.
		destroyed = true;
		KTLog.v(TAG, "onDestroy");
	}

	protected void onPause(Context context) {
		KTLog.v(TAG, "onPause");
	}

	protected void onResume(Context context) {
		KTLog.v(TAG, "onResume");
	}

	public void onRestart(Context context) {
	}

	public PaneManager getManager() {
		return manager;
	}

	protected abstract View createView(Context context);

	protected void onViewCreated(Context context, View view) {
	}

	public View getView() {
		return view;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
