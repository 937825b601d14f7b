/*
 * Converts the games array of a JSON object into GameItem models. No input is kept, so getRawJson
 * returns null. Time and total count are 0, and getCount is the list size.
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
public class GameListPagination implements Pagination {

	public ArrayList<GameItem> games;
	
	public static final GameListPagination create(JSONObject jsonObj){
		GameListPagination model = new GameListPagination();
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		
		JSONArray gameArray = jsonObj.optJSONArray("games");
		int len = gameArray == null ? 0 : gameArray.length();
		
		games = new ArrayList<GameItem>();
		// One GameItem.fromJson result is added per array slot, with null passed for a slot that
		// is not an object.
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
		return null;
	}

	@Override
	public int getTotalCount() {
		return 0;
	}
}
