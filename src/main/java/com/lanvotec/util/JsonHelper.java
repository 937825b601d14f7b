/*
 * Returns the given JSONObject when it is non-null; otherwise it parses the string, giving null
 * for a null, empty or malformed string.
 */
package com.lanvotec.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static final JSONObject toJsonObject(String json, JSONObject obj) {
        if (obj != null) {
            return obj;
        }
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }
}
