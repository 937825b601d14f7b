/*
 * Parses a status code and a list of user id strings from a JSON object, and keeps the input so
 * getRawJson returns it unchanged. create stores the source before calling parse. getCount is the
 * number of ids read, and time and total count are 0.
 */
package com.elmetia.response.parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class FailUserStatusPagination implements Pagination {

	private int status;
	private ArrayList<String> failUserIds;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final FailUserStatusPagination create(JSONObject jsonObj){
		
		FailUserStatusPagination model = new FailUserStatusPagination();
		model.source = jsonObj;
		model.parse(jsonObj);

		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		status = jsonObj.optInt("status");

		// Without a fail_user_ids array, len is 0 and the list is empty rather than null.
		JSONArray array = jsonObj.optJSONArray("fail_user_ids");
		int len = array == null ? 0 : array.length();
		
		failUserIds = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			// An element that getString rejects has its stack trace printed and is skipped, so the
			// list can be shorter than the array.
			try {
				failUserIds.add(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }

	public int getStatus() {
		return status;
	}

	public ArrayList<String> getFailUserIds() {
		return failUserIds;
	}

	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public int getCount() {
		return getFailUserIds() == null ? 0 : getFailUserIds().size();
	}

	@Override
	public JSONObject getRawJson() {
		return source;
	}

	@Override
	public int getTotalCount() {
		return 0;
	}
	
	
}
