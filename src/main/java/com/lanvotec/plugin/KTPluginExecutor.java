/*
 * Looks up a named plugin and forwards an action call to it. The two early failures are an
 * uninitialized PluginCenter and an unknown or null plugin name, and each becomes a KTPluginError
 * report. The dispatch helpers skip a null callback, so callers such as KTSNS.account may pass
 * none.
 */
package com.lanvotec.plugin;

import android.content.Context;

import java.util.HashMap;

/**
 * Runs a plugin's action by name: the plugin is found in PluginCenter and the action is its
 * method of that name (see KTPlugin.invokeAction).
 */
public class KTPluginExecutor {

	public interface Callback {
		void onExecutionSuccess(Object result);

		void onExecutionFailure(KTPluginError error);
	}

	/**
	 * Returns the action's result, or null when the plugin center isn't ready, the plugin isn't
	 * there or the action fails; those failures also reach the callback.
	 */
	public static Object execute(Context context, String pluginName, String action, HashMap args, Callback callback) {
		if (!PluginCenter.isInitialized()) {
			dispatchExecutionFailure(callback, KTPluginError.PLUGINCENTER_NOT_READY);
			return null;
		}
		// A null name skips the lookup and is reported as not found with a null name.
		KTPlugin plugin = pluginName == null ? null : PluginCenter.getPlugin(pluginName);
		if (plugin == null) {
			dispatchExecutionFailure(callback, KTPluginError.pluginNotFoundError(pluginName));
			return null;
		}
		// Success is never dispatched here; the callback is handed to invokeAction along with the
		// arguments.
		return plugin.invokeAction(context, action, args, callback);
	}

	public static void dispatchExecutionSuccess(Callback callback, Object result) {
		if (callback != null) {
			callback.onExecutionSuccess(result);
		}
	}

	public static void dispatchExecutionFailure(Callback callback, KTPluginError error) {
		if (callback != null) {
			callback.onExecutionFailure(error);
		}
	}
}
