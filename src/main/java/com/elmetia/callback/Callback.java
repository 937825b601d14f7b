/*
 * A no-argument hook that marks the handed-off work as done.
 */
package com.elmetia.callback;

/**
 * Called back once the work a page was handed has been done.
 */
public interface Callback {
	void onCallback();
}
