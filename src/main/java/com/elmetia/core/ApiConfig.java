/*
 * Picks the server base URL for API calls. A base URL in the app's meta-data wins on every call.
 * Otherwise the test-mode flag, read once from meta-data and cached, chooses between the test and
 * production tables, and the region set here picks the row. setRegionForLanguage must run before
 * getBaseUrl for the region to follow SdkConfig, and until it does the region is 0.
 */
package com.elmetia.core;

import android.content.Context;

import com.lanvotec.util.SysUtils;

import java.util.Locale;

public class ApiConfig {
	private static boolean testMode;
	private static boolean testModeLoaded;
	private static String testModeKey = "ELMETIA_TESTMODE"; 
	// Optional meta-data: a base URL (ending in "/") that takes the place of the URLs below
	private static String baseUrlKey = "ELMETIA_BASE_URL";
	private static int region;
	private static int language;


	public static void setRegion(int region) {
		ApiConfig.region = region;
	}
	
	// Server region: 0 selects the China endpoints, 1 the international ones
	public static void setRegionForLanguage(String mLanguage) {
		// Maps the SdkConfig region to an endpoint row. SdkConfig 0 depends on the language: a
		// string equal to Locale.SIMPLIFIED_CHINESE's form gives 0 and "en_US" gives 1. SdkConfig
		// 1, 3 and 4 give 0, 2 gives 1, and any other value leaves the region unchanged. A null
		// language throws only in case 0.
		switch (SdkConfig.getRegion()) {
		case 0:
			if (mLanguage.equals(Locale.SIMPLIFIED_CHINESE.toString())){ 
				setRegion(0);
			} else {
				setRegion(1);
			}
			break;
		case 1:
		case 3:
		case 4:
			setRegion(0);
			break;
		case 2:
			setRegion(1);
			break;
		}
	}
	
	private static void loadTestMode() {
		// The flag is cached only once a context was available; with no context testMode stays
		// false and the next call tries again.
		if (testModeLoaded) {
			return;
		}
		Context context = ElmeTiaManager.getContext();
		if (context != null) {
			String s = SysUtils.getMetaData(context, testModeKey);
			testMode = Boolean.parseBoolean(s);
			testModeLoaded = true;
		}
	}
	
	public static String getBaseUrl() {
		Context context = ElmeTiaManager.getContext();
		// Meta-data is reread on every call, so the override is never cached.
		String baseUrl = context == null ? null : SysUtils.getMetaData(context, baseUrlKey);
		if (baseUrl != null) {
			return baseUrl;
		}
		loadTestMode();
		if (testMode) {
			switch (region) {
			case 0:
				return "http://203.0.113.10:3000/2/";
			case 1:
				return "http://203.0.113.10:4000/2/";
			}
		} else {
			switch (region) {
			case 0:
				switch (language) {
				case 0:
					return "https://api.service-one.example/2/";
				case 1:
					return "https://api.service-one.example/2/";
				}
				break;
			case 1:
				switch (language) {
				case 0:
					return "https://api.service-two.example/2/";
				case 1:
					return "https://api.service-two.example/2/";
				}
				break;
			}
		}
		// Reached when the region or language has no entry, so callers can get null.
		return null;
	}
}
