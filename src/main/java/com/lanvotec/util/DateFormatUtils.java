/*
 * Formats a Date with one of three patterns read from the app's string resources. Each call builds
 * a new SimpleDateFormat, so no formatter is shared between threads, and the default locale
 * applies.
 */
package com.lanvotec.util;

import android.content.Context;

import com.elmetia.res.AppResources;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtils {

	public static String formatDate(Context context, Date date) {
		String str = context.getString(AppResources.StringIds.dateFormat);

		SimpleDateFormat sf = new SimpleDateFormat(str);
		return sf.format(date);
	}

	public static String formatDateTime(Context context, Date date) {
		String str = context.getString(AppResources.StringIds.dateTimeFormat);

		SimpleDateFormat sf = new SimpleDateFormat(str);
		return sf.format(date);
	}

	public static String formatTime(Context context, Date date) {
		String str = context.getString(AppResources.StringIds.timeFormat);

		SimpleDateFormat sf = new SimpleDateFormat(str);
		return sf.format(date);
	}

}
