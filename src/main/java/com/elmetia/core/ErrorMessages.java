/*
 * Turns a server error code into user-facing text. It looks for a string resource named after the
 * code, and falls back to the caller's or the response's own message when there is none or it is
 * empty.
 */
package com.elmetia.core;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.network.ServerResponse;

public class ErrorMessages {

    public static String getErrorMessage(int errorCode, String defautMessage) {

        //try to lookup error message from error-code
        String errorMessage = lookupErrorString(errorCode);

        if (!TextUtils.isEmpty(errorMessage)) {
            return errorMessage;
        }

        return defautMessage;
    }

    public static String getResponseMessage(ServerResponse response) {
        return getErrorMessage(response.getErrorCode(), response.getMessage());
    }

    private static String lookupErrorString(int errorCode) {
        // Code 42, for example, looks up "s_kt_error_code_42" in the app's own package.
        String resource = "s_kt_error_code_" + errorCode;
        Context context = ElmeTiaManager.getContext();
        try {
            // An unknown name gives id 0 and getString then throws; that exception, or one from a
            // null context, is caught and the method returns null.
            int resourceId = context.getResources().getIdentifier(resource, "string", context.getPackageName());
            return context.getString(resourceId);
        } catch(Exception e) {
            //ignore
        }
        return null;
    }
}
