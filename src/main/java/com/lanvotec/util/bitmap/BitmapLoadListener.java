/*
 * Only onLoaded is abstract, so a lambda can implement the interface, and a listener overrides
 * onStart or onFailed only when it needs them.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

/**
 * Told by ImageLoader when a load starts and ends, on the thread that built the loader.
 */
public interface BitmapLoadListener {

	/**
	 * Runs on the caller's thread before the load is queued.
	 */
	default void onStart() {
	}

	void onLoaded(Bitmap bitmap);

	/**
	 * Every source failed. Listeners that don't take this hear onLoaded(null).
	 */
	default void onFailed() {
		onLoaded(null);
	}
}
