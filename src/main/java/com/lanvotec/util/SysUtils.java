/*
 * Static helpers that ask the Android system about the calling app and the device: telephony and
 * Wi-Fi identifiers, network state and type, package metadata and manifest entries, the app icon
 * and label, screen orientation and a language tag. Each method queries a system service or the
 * PackageManager afresh, and no state is kept between calls. Each PackageManager lookup catches
 * its exception, logs or prints it, and returns a fallback such as -1, "unknown", false or null
 * instead of throwing.
 */
package com.lanvotec.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SysUtils {

	public static String getMobileDeviceId(Context context) {
		// A null context yields null; otherwise the telephony service's device id is returned as
		// given.
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		}
		return null;
	}

	public static String getMac(Context context) {
		if (context != null) {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			if (info != null)
				return info.getMacAddress();
		}
		return null;
	}

	public final static String generateDeviceId(Context context) {
		String identifier = null;
		// Prefers the telephony id and falls back to the Wi-Fi MAC only when that id is null.
		if ((identifier = getMobileDeviceId(context)) == null)
			identifier = getMac(context);

		// The Build fields and the identifier are joined with no separator, and a null identifier
		// is appended as the text "null".
		String s = Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.DISPLAY + Build.HOST + Build.ID
				+ Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.TAGS + Build.TYPE + Build.USER + identifier;
		s = Md5Util.md5(s);
		return s;
	}

	public final static boolean isTablet(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no phone radio counts as a tablet whatever its screen size.
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}

		// The masked size class is compared, so LARGE and XLARGE both pass; such a screen counts
		// as a tablet only at medium density or higher.
		boolean largeScreen = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (largeScreen) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			if (metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
				return true;
			}
		}

		return false;
	}

	public final static boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo() != null;
		}
		// A null context reports the network as available.
		return true;
	}

	@SuppressLint("DefaultLocale")
	public final static boolean isWifiNet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// Only an active, available network is checked, and its type name is upper-cased so the
		// match on WIFI ignores case.
		if (null != networkInfo && networkInfo.isAvailable()) {
			String typeName = networkInfo.getTypeName().toUpperCase();
			if (typeName.contains("WIFI")) {
				return true;
			}
		}
		return false;
	}

	@SuppressLint("DefaultLocale")
	public final static String getNetWorkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// Yields "wifi", "3g", "2g", "unknown" for other types, or "not" when no network is
		// available. For example, a MOBILE network whose extra info contains 3G once upper-cased
		// gives "3g", and any other MOBILE network gives "2g".
		if (null != networkInfo && networkInfo.isAvailable()) {
			String typeName = networkInfo.getTypeName().toUpperCase();
			if (typeName.contains("WIFI")) {
				return "wifi";
			} else if (typeName.contains("MOBILE")) {
				String extraInfo = networkInfo.getExtraInfo();
				if (null != extraInfo && extraInfo.toUpperCase().contains("3G")) {
					return "3g";
				}
				return "2g";
			} else {
				return "unknown";
			}
		} else {
			return "not";
		}
	}

	public final static boolean isNetworkTypeWifi(Context context) {
		String s = getNetWorkType(context);
		if (s != null) {
			if ("wifi".equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * get the app versionCode
	 * 
	 * @param context
	 * @return if get the versionCode failed,return -1
	 */
	public static int getVersionCode(Context context) {
		int versionCode = -1;
		try {
			PackageInfo pinfo = context.getApplicationContext().getPackageManager()
					.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (Exception e) {
			KTLog.e("SysUtils", "getVersionCode failed", e);
		}
		return versionCode;
	}

	/**
	 * get the app versionName
	 * 
	 * @param context
	 * @return if get the versionName failed,return "unknown"
	 */
	public static String getVersionName(Context context) {

		String versionName = "unknown";
		try {
			PackageInfo pinfo = context.getApplicationContext().getPackageManager()
					.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (Exception e) {
			KTLog.e("SysUtils", "getVersionName failed", e);
		}

		return versionName;
	}

	public static String getChannelID(Context context, String channelKey) {
		String channelCode = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// String.valueOf turns a missing key into the text "null" rather than null. When the
			// app has no metadata at all, bundle is null and the NullPointerException caught below
			// leads to a null return.
			channelCode = String.valueOf(bundle.get(channelKey));
		} catch (PackageManager.NameNotFoundException e) {
			KTLog.e("SysUtils", "getChannelID failed", e);
		} catch (NullPointerException e) {
			KTLog.e("SysUtils", "getChannelID failed", e);
		}
		return channelCode;
	}
	
	public static String getMetaData(Context context, String metaKey) {
		if (metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo appi = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appi.metaData;
			Object value = bundle.get(metaKey);
			// Unlike getChannelID, a missing key returns null, and a non-string value such as a
			// number is returned as its text.
			if (value == null) {
				return null;
			}
			return value.toString();
		} catch (Exception e) {
			KTLog.e("SysUtils", "getMetaData failed", e);
		}
		return null;
	}
	
	public static boolean checkActivity(Context cx, String activityName) {
		String packageName = cx.getPackageName();
		try {
			PackageManager pm = cx.getPackageManager();
			PackageInfo pagInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			ActivityInfo[] activitys = pagInfo.activities;
			for (int i = 0; i < activitys.length; i++) {
				ActivityInfo activityInfo = activitys[i];
				// Compares against ActivityInfo.name, the fully qualified class name, so a short
				// name such as ".Main" does not match; a null activityName always gives false.
				if (activityName != null
						&& activityInfo.name.equals(activityName)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			KTLog.e("SysUtils", "checkActivity NameNotFoundException: " + packageName);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks what the manifest requests, not what has been granted. Returns the entries of
	 * permissions missing from it, an empty list when none are missing, or null if the package lookup
	 * fails.
	 */
	public static List<String> checkPermissions(Context context, String[] permissions) {
		String packageName = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pagInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			String[] allPermissions = pagInfo.requestedPermissions;
			return findMissingPermissions(allPermissions, permissions);
		} catch (PackageManager.NameNotFoundException e) {
			KTLog.e("SysUtils", "checkPermissions NameNotFoundException: " + packageName);
			e.printStackTrace();
		}
		return null;

	}

	private static List<String> findMissingPermissions(String[] allPermissions,
			String[] needPermissions) {
		List<String> strs = new ArrayList<String>();
		// Keeps the order of needPermissions. For example, needing A and B with only A requested
		// returns [B], and a missing name listed twice appears twice.
		for (int i = 0; i < needPermissions.length; i++) {
			// Builds a list view over allPermissions for every check, so each permission costs a
			// linear search.
			boolean exists = Arrays.asList(allPermissions).contains(
					needPermissions[i]);
			if (!exists) {
				strs.add(needPermissions[i]);
			}
		}
		return strs;
	}

	public final static Bitmap loadAppIcon(Context context) {
		Drawable d = loadAppIconDrawable(context);
		// Only a BitmapDrawable icon yields a Bitmap; other drawable types, such as vector or
		// adaptive icons, give null.
		if (d != null && d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}

		return null;
	}

	public final static Drawable loadAppIconDrawable(Context context) {
		try {
			return context.getPackageManager().getApplicationIcon(context.getPackageName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public static int currentScreenOrientation(Activity activity) {

		// rotation is how far the display is turned from its natural orientation, while
		// orientation is the resulting configuration.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int orientation = activity.getResources().getConfiguration().orientation;

		int orient = -1;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// With a portrait configuration, rotations 0 and 270 map to portrait and 90 or 180 to
			// reverse portrait; for example, rotation 180 gives
			// SCREEN_ORIENTATION_REVERSE_PORTRAIT.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				orient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				orient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// With a landscape configuration, 0 and 90 map to landscape and 180 or 270 to reverse
			// landscape; any other orientation value leaves -1.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				orient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				orient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		}
		return orient;
	}
	
	public static String iOSStyleLanguage() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		// Chinese maps to a script tag by country: CN gives zh-Hans, and any other country, such
		// as TW, gives zh-Hant. Other languages pass through unchanged, for example en.
		if ("zh".equals(lang)) {
			if ("CN".equalsIgnoreCase(locale.getCountry())) {
				lang = "zh-Hans";
			} else {
				lang = "zh-Hant";
			}
		}
		
		return lang;
	}

	/**
	 * 返回应用程序名
	 */
	public final static String getAppName(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			pm.getPackageInfo(ctx.getPackageName(), 0);
			// loadLabel falls back to a name when the application has no label, and any exception
			// here, including a failed cast, returns null.
			return (String) pm.getApplicationInfo(ctx.getPackageName(), 0).loadLabel(pm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final static String getPackageName(Context ctx) {
		return ctx.getPackageName();
	}

}
