/*
 * Holds SDK-wide settings taken from the app's meta-data. getRegion rereads the ELMETIA_REGION
 * entry on each call and maps "Global", "China" and "International", in any case, to 0, 1 and 2,
 * keeping the previous value for anything else. The region then picks the SDK version and the
 * language code.
 */
package com.elmetia.core;

import android.content.Context;

import com.lanvotec.util.Persistence;
import com.lanvotec.util.SysUtils;
import com.elmetia.res.AppResources.StringIds;

import java.util.Locale;

public class SdkConfig {

	public static boolean enabled = true;
	private static int region;
	private static String regionKey = "ELMETIA_REGION";
	
	static {
		region = 1;
	}
	
	private static int encodeVersion(int major, int minor, int micro) {
		// Packs a version into one int; for example 2, 4, 0 gives 20400 and 1, 2, 0 gives 10200.
		return major * 10000 + minor * 100 + micro;
	}
	
	public final static int getSdkVersion() {
		switch (getRegion()) {
		case 0:
			return encodeVersion(2, 4, 0);
		case 2:
			return encodeVersion(1, 2, 0);
		default:
			return encodeVersion(2, 4, 0);
		}
	}
	
	
	public static int getLanguageCode() {
		switch (getRegion()) {
		case 1:
			return 0;
		case 2:
			return 1;
		default:
			// Region 0 uses a language string saved on first use. The device locale at that moment
			// is stored and later locale changes are ignored. A string equal to
			// Locale.SIMPLIFIED_CHINESE's form gives 0, and anything else gives 1.
			Context context = ElmeTiaManager.getContext();
			String languageCode = Persistence.loadValue(context, "rms_community_type_ktinit_info", "rms_community_type_ktinit_info_language");
			if (languageCode == null) {
				languageCode = Locale.getDefault().toString();
				Persistence.saveString(context, "rms_community_type_ktinit_info", "rms_community_type_ktinit_info_language", languageCode);
			}
			if (languageCode.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
				return 0;
			} else {
				return 1;
			}
		}
	}
	
	public final static int getRegion() {
		loadRegion(ElmeTiaManager.getContext());
		return region;
	}
	
	public static void loadRegion(Context context) {
		// With a null context, or with absent or unknown meta-data, the region keeps its last
		// value, which starts at 1.
		if (context != null) {
			context.getString(StringIds.defaultRegion);
			String s = SysUtils.getMetaData(context, regionKey);
			if (s != null) {
				if ("China".equalsIgnoreCase(s)) {
					region = 1;
				} else if ("International".equalsIgnoreCase(s)) {
					region = 2;
				} else if ("Global".equalsIgnoreCase(s)){
					region = 0;
				}
			} 
		} 
	
		if (region == -1) {
			region = 1;
		}
	}
	
	public final static boolean isTestMode(Context context) {
		// Reads the same meta-data key as ApiConfig but without caching, so each call parses it
		// again; a missing entry parses as false.
		String s = SysUtils.getMetaData(context, "ELMETIA_TESTMODE");
		return Boolean.parseBoolean(s);
	}
}
