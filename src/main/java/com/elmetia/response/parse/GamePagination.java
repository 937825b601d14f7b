/*
 * Converts the games array of a JSON object into GameItem models and reads the total the response
 * reports, keeping the input for getRawJson. create assigns the source before calling parse.
 * getCount is the list size and getTotalCount is the parsed total.
 */
package com.elmetia.response.parse;

import com.elmetia.model.GameItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @hide
 *
 */
public class GamePagination implements Pagination {

	private int total;
	public ArrayList<GameItem> games;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final GamePagination create(JSONObject jsonObj){
		
		GamePagination model = new GamePagination();
		model.source = jsonObj;
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		total = jsonObj.optInt("total");
		
		// A missing games array yields an empty list, so after parse getGames returns an empty
		// list rather than null.
		JSONArray gameArray = jsonObj.optJSONArray("games");
		int len = gameArray == null ? 0 : gameArray.length();
		
		games = new ArrayList<GameItem>();
		for (int i = 0; i < len; i++) {
			GameItem model = GameItem.fromJson(gameArray.optJSONObject(i));
			games.add(model);
		}
    }

	public ArrayList<GameItem> getGames() {
		return games;
	}

	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public int getCount() {
		return getGames() == null ? 0 : getGames().size();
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
