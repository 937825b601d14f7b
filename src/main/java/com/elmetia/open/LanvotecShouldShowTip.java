package com.elmetia.open;

/**
 * Tells the native game whether the panel has new activity to point at.
 */
public class LanvotecShouldShowTip {

	private boolean hasNewActivity;

	public void setHasNewActivity(boolean hasNewActivity) {
		this.hasNewActivity = hasNewActivity;
	}
}
