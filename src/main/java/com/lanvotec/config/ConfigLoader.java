/*
 * An empty init hook: load ignores its context, so any argument, null included, has no effect.
 */
package com.lanvotec.config;

import android.content.Context;

/**
 * Called once at init. The SDK's settings are read where they are used (SdkConfig, ApiConfig,
 * LanvotecFeatureManager), so there is nothing more to load here.
 */
public class ConfigLoader {

	public static void load(Context context) {
	}
}
