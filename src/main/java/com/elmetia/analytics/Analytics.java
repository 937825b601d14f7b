/*
 * Forwards session and event calls to KTAnalytics, reading BaseInfo.analyticsGameKey again on each
 * call. Timed events are kept locally between beginEvent and endEvent, then logged once as a
 * single event with a duration.
 */
package com.elmetia.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.core.KTAnalytics;
import com.elmetia.model.BaseInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Facade the SDK logs its events through. Everything goes to KTAnalytics under the game's analytics
 * key; without that key every call does nothing.
 */
public class Analytics {

	// Timed events: event id -> start time in ms, and the parameters given at the start.
	private static HashMap<String, Long> eventStarts = new HashMap<String, Long>();
	/**
	 * Removed in endEvent together with eventStarts, so the two maps keep the same keys.
	 */
	private static HashMap<String, Map<String, String>> eventParams = new HashMap<String, Map<String, String>>();

	private static String getKey() {
		return BaseInfo.analyticsGameKey;
	}

	public static void start(Context context) {
		// An empty or null key makes every forwarding call return at once.
		if (TextUtils.isEmpty(getKey())) return;
		KTAnalytics.startSession(context, getKey());
	}

	public static void pause(Context context) {
		if (TextUtils.isEmpty(getKey())) return;
		KTAnalytics.endSession(context, getKey());
	}

	/**
	 * The plugin sends its pending events by itself as they are logged, so there is nothing to
	 * push here.
	 */
	public static void flush(Context context) {
	}

	public static void logEvent(Context context, String eventId, Map<String, String> params) {
		if (TextUtils.isEmpty(getKey())) return;
		KTAnalytics.logEvent(context, getKey(), eventId, params);
	}

	public static synchronized void beginEvent(Context context, String eventId, Map<String, String> params) {
		// Records even without a key; beginning the same id again overwrites its earlier start and
		// parameters.
		eventStarts.put(eventId, System.currentTimeMillis());
		eventParams.put(eventId, params);
	}

	/**
	 * Logs the event begun under the same id, with its duration in ms added to its parameters.
	 */
	public static synchronized void endEvent(Context context, String eventId) {
		// Both entries are removed before the null check, so a repeated endEvent finds nothing.
		Long start = eventStarts.remove(eventId);
		Map<String, String> params = eventParams.remove(eventId);
		if (start == null) return;
		HashMap<String, String> values = new HashMap<String, String>();
		if (params != null) {
			values.putAll(params);
		}
		// Began at 1000 ms and ended at 3500 ms gives duration "2500". A "duration" key among the
		// given params is overwritten.
		values.put("duration", String.valueOf(System.currentTimeMillis() - start));
		logEvent(context, eventId, values);
	}
}
