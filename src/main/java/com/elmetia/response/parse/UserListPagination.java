/*
 * Turns a page of users in a JSON response into UserProfile models, along with the total, the
 * cursors and the time, and keeps the input for getRawJson. create sets the source before parse.
 * getCount is the size of this page's list, getTotalCount is the total the response reports, and
 * getTime returns the parsed time.
 */
package com.elmetia.response.parse;

import com.elmetia.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @hide
 *
 */
public class UserListPagination implements Pagination {

	private int total;
	private int previousCursor;
	private int nextCursor;
	private String previousCursorStr;
	private String nextCursorStr;
	private long time;
	private ArrayList<UserProfile> users;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final UserListPagination create(JSONObject jsonObj){
		
		UserListPagination model = new UserListPagination();
		model.source = jsonObj;
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		total = jsonObj.optInt("total");
		
		// Cursors are read in both numeric and string forms; a missing key leaves 0 or an empty
		// string.
		previousCursor = jsonObj.optInt("previous_cursor");
		nextCursor = jsonObj.optInt("next_cursor");
		
		previousCursorStr = jsonObj.optString("previous_cursor_str");
		nextCursorStr = jsonObj.optString("next_cursor_str");
		
		time = jsonObj.optLong("time");
		JSONArray userArray = jsonObj.optJSONArray("users");
		int len = userArray == null ? 0 : userArray.length();
		
		users = new ArrayList<UserProfile>();
		// Each slot goes to UserProfile.fromJson, with null for a slot that is not an object, and
		// the result is added, so the list length equals the array length.
		for (int i = 0; i < len; i++) {
			UserProfile model = UserProfile.fromJson(userArray.optJSONObject(i));
			users.add(model);
		}
    }

	/** get total number of users */
	public int getTotal() {
		return total;
	}

	/** get array of users in this pagination */
	public ArrayList<UserProfile> getUsers() {
		return users;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public int getCount() {
		return getUsers() == null ? 0 : getUsers().size();
	}

	@Override
	public JSONObject getRawJson() {
		return source;
	}

	@Override
	public int getTotalCount() {
		return total;
	}
}
