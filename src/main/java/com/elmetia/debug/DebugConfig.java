/*
 * Reads the host's debuggable flag once in init and keeps it in a static. Logging is switched to
 * match it. isEnabled stays false until init has run.
 */
package com.elmetia.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lanvotec.util.KTLog;

/**
 * Debug switch of the SDK: on while the host app is built debuggable. It turns on verbose and
 * debug logging.
 */
public class DebugConfig {

	private static boolean enabled = false;

	public static void init(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		// A null ApplicationInfo counts as not debuggable, which turns logging off.
		enabled = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		KTLog.setLogOn(enabled);
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
