/*
 * Holds one page of users read from a response: a total, a game id, a timestamp and a list of
 * UserInfo built one element at a time from the users array. getRawJson writes the same four keys
 * back, so a parsed page serializes with the key names it was read from. The Pagination methods
 * report the list size, the total and the timestamp.
 */
package com.elmetia.response.parse;

import com.lanvotec.util.KTLog;
import com.elmetia.model.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersPagination implements Pagination {
	private int total;
	private int gameId;
	private ArrayList<UserInfo> users;
	private long time;

	public static final UsersPagination fromJson(JSONObject jsonObj) {
		UsersPagination model = new UsersPagination();
		model.parse(jsonObj);
		return model;
	}

	/**
	 * Each call replaces every field, including a fresh list, so parsing again on the same
	 * instance does not append to the previous users.
	 */
	public void parse(JSONObject obj) {
		total = obj.optInt("total");
		gameId = obj.optInt("game_id");
		time = obj.optLong("time");
		JSONArray userArray = obj.optJSONArray("users");
		// A missing or non-array users value gives a length of 0, which leaves an empty list
		// rather than null.
		int len = userArray == null ? 0 : userArray.length();

		users = new ArrayList<UserInfo>();
		for (int i = 0; i < len; i++) {
			// optJSONObject returns null for an element that is not an object, and that null is
			// passed straight to UserInfo.fromJson.
			UserInfo model = UserInfo.fromJson(userArray.optJSONObject(i));
			users.add(model);
		}
	}

	public JSONObject getRawJson() {
		JSONObject data = new JSONObject();
		try {
			data.put("total", total);
			data.put("game_id", gameId);
			data.put("time", time);
			JSONArray userArray = new JSONArray();

			// Guards against users being null, which happens only when getRawJson runs before
			// parse.
			int len = users == null ? 0 : users.size();
			for (int i = 0; i < len; i++) {
				userArray.put(users.get(i).toJson());
			}
			data.put("users", userArray);
		} catch (JSONException e) {
			KTLog.e("YpUsersPagination", "toJson failed", e);
		}

		return data;
	}

	public int getTotal() {
		return total;
	}

	public ArrayList<UserInfo> getUsers() {
		return users;
	}

	public long getTimestamp() {
		return time;
	}

	@Override
	public int getCount() {
		// Counts the users on this page, whereas getTotalCount returns the server-supplied total,
		// which is read separately and need not match.
		return getUsers() == null ? 0 : getUsers().size();
	}

	@Override
	public long getTime() {
		return getTimestamp();
	}

	@Override
	public int getTotalCount() {
		return total;
	}
}
