/*
 * Holds static build numbers and the polling interval. getInterval returns shortInterval in test
 * mode (20 s) and longInterval otherwise (300 s); defaultInterval isn't used by it.
 */
package com.elmetia.core;

import android.os.Build;

public class BuildInfo {
	
	/**
	 * Values are milliseconds, e.g. 30 * 1000 is 30 s; the fields are public and mutable, so
	 * changing them alters getInterval's result.
	 */
	public static long defaultInterval = 30 * 1000;
	public static long longInterval = 300 * 1000;
	public static long shortInterval = 20 * 1000;

	public final static long getInterval() {
		if (SdkConfig.isTestMode(ElmeTiaManager.getContext())) {
			return shortInterval;
		} else {
			return longInterval;
		}
	}

	public final static int getBuildCode() {
		return 10305;
	}

	public final static String getVersionName() {
		// The switch value is fixed, so this always returns getVersion().
		switch (0) {
		case 0:
			return getVersion();
		case 1:
			return getBetaVersion();
		default:
			return "1.0.0";
		}
	}

	public final static String getVersion() {
		return "1.2.1";
	}

	public final static String getBetaVersion() {
		return "1.0.0L";
	}

	public final static boolean isCompatMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}
		return false;
	}
}
