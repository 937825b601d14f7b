package com.elmetia.ui;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.network.ServerResponse;

/**
 * Dialogs for the text a server response carries.
 */
public class ResponseDialogs {

	/**
	 * Used when no local text is known for the error code: shows the server's message.
	 */
	public static void showError(Context context, ServerResponse response) {
		AlertDialogs.showAlert(context, response.getMessage(), null, false);
	}

	/**
	 * Shows a message the server sent with a success. The caller toasts strId itself, so nothing
	 * is shown when the response has no message or the same text.
	 */
	public static void showResult(Context context, ServerResponse response, int strId) {
		String message = response.getMessage();
		if (!TextUtils.isEmpty(message) && !message.equals(context.getString(strId))) {
			AlertDialogs.showAlert(context, message, null, false);
		}
	}
}
