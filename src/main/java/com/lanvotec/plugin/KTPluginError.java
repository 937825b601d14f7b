/*
 * Extends KTError with four fixed codes (10001 to 10004) and factory methods for plugin failures.
 * Each factory sets an empty failure reason and recovery suggestion and stores the object it is
 * given as context; for example, KTPlugin.invokeAction passes the action name that could not be
 * found.
 */
package com.lanvotec.plugin;

import com.lanvotec.error.KTError;

public class KTPluginError extends KTError {

	public final static int CODE_REQUIRED_PARAMS_MISSED = 10001;
	public final static int CODE_PLUGIN_NOT_FOUND = 10002;
	public final static int CODE_ACTION_NOT_FOUND = 10003;
	public final static int CODE_PLUGINCENTER_NOT_READY = 10004;

	/**
	 * A single shared instance with a null context; because KTError's fields are public, any
	 * change made to it is seen by every user.
	 */
	public final static KTPluginError PLUGINCENTER_NOT_READY = new KTPluginError(
			CODE_PLUGINCENTER_NOT_READY, "Plugin center not ready", "", "",
			null);

	public final static KTPluginError pluginNotFoundError(Object context) {
		return new KTPluginError(CODE_PLUGIN_NOT_FOUND, "Plugin not found", "",
				"", context);
	}

	public final static KTPluginError actionNotFoundError(Object context) {
		return new KTPluginError(CODE_ACTION_NOT_FOUND, "Action not found", "",
				"", context);
	}

	public final static KTPluginError requiredPramsMissedError(Object context) {
		return new KTPluginError(CODE_REQUIRED_PARAMS_MISSED,
				"Required parameters missed", "", "", context);
	}
	
	/**
	 * The implicit super() call is KTError's no-argument constructor, so all five fields are set
	 * here directly.
	 */
	public KTPluginError(int code, String description,
			String failureReason, String recoverySuggestion, Object context) {

		this.code = code;
		this.description = description;
		this.failureReason = failureReason;
		this.recoverySuggestion = recoverySuggestion;
		this.context = context;

	}

}
