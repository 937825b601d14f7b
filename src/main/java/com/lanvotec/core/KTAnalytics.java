/*
 * Forwards analytics calls to a plugin by action name through KTPluginExecutor.execute, packing
 * each call's arguments into a fresh HashMap keyed by name. Each call has an overload that names
 * the plugin and one that falls back to defaultPluginName. Only getAppKey uses what execute
 * returns; every other call drops the result and passes no callback.
 */
package com.lanvotec.core;

import android.content.Context;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginCenter;

import java.util.HashMap;
import java.util.Map;

public class KTAnalytics {

	/**
	 * The plugin used by every overload that takes no pluginName; it must match the name a plugin
	 * returns from getName to be found.
	 */
	private static String defaultPluginName = "um4kt";

	public static final String getAppKey(Context context, String pluginName) {

		// The plugin is looked up only as a guard: if PluginCenter has nothing under this name,
		// execute is never called and the result is null.
		KTPlugin plugin = PluginCenter.getPlugin(pluginName);
		if (plugin != null) {
			Object appKey = KTPluginExecutor.execute(context, pluginName, "appKey", null, null);
			if (appKey != null) {
				// The action's result is cast to String, so the "appKey" action must return a
				// String or null.
				return (String) appKey;
			}
		}
		return null;
	}

	public static final void setRegion(int region) {
	}

	public static final void startSession(Context context, String pluginName, String appKey) {

		// A new map is built on each call, so no arguments carry over between calls.
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("appKey", appKey);
		KTPluginExecutor.execute(context, pluginName, "startSession", args, null);
	}
	
	public static final void startSession(Context context, String appKey) {
		startSession(context, defaultPluginName, appKey);
	}
	
	public static final void endSession(Context context, String pluginName, String appKey) {

		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("appKey", appKey);
		KTPluginExecutor.execute(context, pluginName, "endSession", args, null);
	}
	
	public static final void endSession(Context context, String appKey) {
		endSession(context, defaultPluginName, appKey);
	}
	
	public static final void logEvent(Context context, String pluginName, String appKey, String eventId, Map<String, String> params) {

		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("appKey", appKey);
		args.put("eventId", eventId);
		// A null params map leaves the "params" key out entirely rather than storing null under
		// it.
		if (params != null) {
			args.put("params", params);
		}
		KTPluginExecutor.execute(context, pluginName, "logEvent", args, null);
	}
	
	public static final void logEvent(Context context, String appKey, String eventId, Map<String, String> params) {
		logEvent(context, defaultPluginName, appKey, eventId, params);
	}
	
	public static final void setDebugLogEnabled(Context context, String pluginName, boolean enabled) {

		HashMap<String, Object> args = new HashMap<String, Object>();
		// The boolean is autoboxed, so the plugin receives a Boolean under "enabled".
		args.put("enabled", enabled);
		KTPluginExecutor.execute(context, pluginName, "setDebugLogEnabled", args, null);
	}
	
	public static final void setDebugLogEnabled(Context context, boolean enabled) {
		setDebugLogEnabled(context, defaultPluginName, enabled);
	}
	
	public static final void setChannel(Context context, String pluginName, String channel) {

		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("channel", channel);
		KTPluginExecutor.execute(context, pluginName, "setChannel", args, null);
	}
	
	public static final void setChannel(Context context, String channel) {
		setChannel(context, defaultPluginName, channel);
	}
}
