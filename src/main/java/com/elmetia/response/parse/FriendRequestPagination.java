/*
 * Turns a friend-request page of a JSON response into FriendRequest models, along with the total,
 * the cursors and the time, and keeps the input for getRawJson. create stores the source and then
 * calls parse. getCount is the size of the parsed list, while getTotalCount is the total the
 * response reports, so on a partial page the two numbers differ.
 */
package com.elmetia.response.parse;

import com.elmetia.model.FriendRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @hide
 *
 */
public class FriendRequestPagination implements Pagination {

	private int total;
	private int previousCursor;
	private int nextCursor;
	private String previousCursorStr;
	private String nextCursorStr;
	private long time;
	private ArrayList<FriendRequest> requests;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final FriendRequestPagination create(JSONObject jsonObj){
		
		FriendRequestPagination model = new FriendRequestPagination();
		model.source = jsonObj;
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		total = jsonObj.optInt("total");
		
		// Cursors are read both as numbers and as strings; a missing key gives 0 or an empty
		// string.
		previousCursor = jsonObj.optInt("previous_cursor");
		nextCursor = jsonObj.optInt("next_cursor");
		
		previousCursorStr = jsonObj.optString("previous_cursor_str");
		nextCursorStr = jsonObj.optString("next_cursor_str");
		
		time = jsonObj.optLong("time");
		JSONArray requestArray = jsonObj.optJSONArray("requests");
		int len = requestArray == null ? 0 : requestArray.length();
		
		requests = new ArrayList<FriendRequest>();
		// Each slot goes to FriendRequest.fromJson, with null passed by optJSONObject for a slot
		// that is not an object, and the result is added, so the list has one entry per array
		// element.
		for (int i = 0; i < len; i++) {
			FriendRequest model = FriendRequest.fromJson(requestArray.optJSONObject(i));
			requests.add(model);
		}
    }

	/** get total number of requests */
	public int getTotal() {
		return total;
	}

	/** get array of requests in this pagination */
	public ArrayList<FriendRequest> getRequests() {
		return requests;
	}
	
	public long getRequestTime() {
		return time;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public int getCount() {
		return getRequests() == null ? 0 : getRequests().size();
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
