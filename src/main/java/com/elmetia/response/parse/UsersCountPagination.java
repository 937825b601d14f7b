/*
 * Wraps a single string read from a response under the key installations and can write it back as
 * JSON; its pagination counters are fixed at zero.
 */
package com.elmetia.response.parse;

import com.lanvotec.util.KTLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersCountPagination implements Pagination {
	private String installations;

	public static final UsersCountPagination fromJson(JSONObject jsonObj) {
		UsersCountPagination model = new UsersCountPagination();
		model.parse(jsonObj);
		return model;
	}

	public void parse(JSONObject obj) {
		// optString does not throw when the key is absent, so parsing never fails here, even for
		// an object without the field.
		installations = obj.optString("installations");
	}

	public JSONObject getRawJson() {
		JSONObject data = new JSONObject();
		try {
			data.put("installations", installations);
		} catch (JSONException e) {
			KTLog.e("YpUsersCountPagination", "toJson failed", e);
		}

		return data;
	}

	/**
	 * Always 0, as are getCount and getTime below, since this model holds no list.
	 */
	@Override
	public int getTotalCount() {
		return 0;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public long getTime() {
		return 0;
	}
}
