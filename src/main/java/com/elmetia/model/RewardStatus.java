/*
 * Records whether a game has a reward waiting, parsed from JSON.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonHelper;
import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class RewardStatus implements Identifiable {

	public int gameId;
	public boolean hasReward;
	
	public String getId(){
		return null;
	}
	
	public void parseJson(JSONObject jsonObj, String jsonString) {

		jsonObj = JsonHelper.toJsonObject(jsonString, jsonObj);
		if (jsonObj != null) {
			gameId = jsonObj.optInt("game_id");
			// Only a positive value counts: 1 gives true, while 0, a negative value or a missing
			// key gives false.
			int has_reward = jsonObj.optInt("has_reward");
			hasReward = has_reward > 0;
		}
	}
	
}
