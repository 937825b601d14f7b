/*
 * A single no-argument hook, run after the awaited action completes.
 */
package com.elmetia.callback;

/**
 * Called back after an action has finished, e.g. the profile tab's avatar has loaded.
 */
public interface ActionCallback {
	void onAction();
}
