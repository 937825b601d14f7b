/*
 * Parses a game id and a list of user id strings from a JSON object, and keeps the input so
 * getRawJson returns it as given. create sets the source before parse. getCount is the number of
 * ids read, and time and total count are 0.
 */
package com.elmetia.response.parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class GameFailUsersPagination implements Pagination {

	private int gameId;
	private ArrayList<String> failUserIds;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final GameFailUsersPagination create(JSONObject jsonObj){
		
		GameFailUsersPagination model = new GameFailUsersPagination();
		model.source = jsonObj;
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		gameId = jsonObj.optInt("game_id");
		
		// Without a fail_user_ids array, len is 0 and the list is empty, not null.
		JSONArray array = jsonObj.optJSONArray("fail_user_ids");
		int len = array == null ? 0 : array.length();
		
		failUserIds = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			// An element that getString rejects has its stack trace printed and is skipped, so the
			// list may hold fewer ids than the array.
			try {
				failUserIds.add(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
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
