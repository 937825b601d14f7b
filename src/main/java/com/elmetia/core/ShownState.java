package com.elmetia.core;

/**
 * App-wide flag that anyone may read; only classes in com.elmetia.core can change it.
 */
public class ShownState {
	private static boolean shown = false;

	public static final boolean isShown() {
		return shown;
	}

	static final void setShown(boolean isShown) {
		shown = isShown;
	}
}
