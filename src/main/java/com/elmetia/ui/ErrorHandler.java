/*
 * Maps error codes 10101, 10102 and 10104 to localized messages, with 10104 sharing the 10102
 * text. It toasts the message only when showTip is set, and returns whether the code was
 * recognized.
 */
package com.elmetia.ui;

import android.content.Context;
import android.widget.Toast;

import com.elmetia.res.AppResources;

public class ErrorHandler {
	
	public static boolean handleError(Context context, int errorCode, boolean showTip) {
		String msg = null;
		if (errorCode == 10101) {
			msg = context.getString(AppResources.StringIds.errorMessage10101);
		}
		else if (errorCode == 10102) {
			msg = context.getString(AppResources.StringIds.errorMessage10102);
		}
		else if (errorCode == 10104) {
			msg = context.getString(AppResources.StringIds.errorMessage10102);
		}
		// Any other code leaves msg null, so nothing is shown and false is returned; an empty
		// string resource also returns false.
		if (msg != null && msg.length() > 0) {
			if (showTip) {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		return false;
	}
}
