/*
 * Holds one leaderboard row parsed from JSON as strings, and converts it to a KTUser with a
 * numeric rank and gender.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.util.JsonHelper;
import com.elmetia.core.Identifiable;
import com.elmetia.open.KTUser;

import org.json.JSONObject;

/**
 * Rank entry model.
 * 
 * 
 */
public class RankEntry implements Identifiable {

	public String friendRank;
	public String score;
	public String gender;
	public String rank;
	public String nickname;
	public String headUrl;
	public String userId;

	/**
	 * Example: rank "" with friend_rank "7" gives rank 7, and both empty gives 0. A non-numeric
	 * rank or gender makes parseLong or parseInt throw NumberFormatException out of this method.
	 */
	public KTUser toKtUser() {
   
		KTUser user = new KTUser();
		user.setUserId(userId);
		user.setNickname(nickname);
		user.setHeaderUrl(headUrl);
		user.setScore(score);
		String r = rank;
		if (TextUtils.isEmpty(rank)) {
			r = friendRank;
		}

		user.setRank(TextUtils.isEmpty(r) ? 0 : Long.parseLong(r));
		user.setGender(TextUtils.isEmpty(gender) ? 0 : Integer
				.parseInt(gender));

		return user;
	}

	/**
	 * Uses friend_rank as the id, which is "" when the entry has none.
	 */
	public String getId() { 

		return friendRank;
    }
	
	public void parseJson(JSONObject jsonObj,String jsonString){
		  jsonObj = JsonHelper.toJsonObject(jsonString, jsonObj);
		  if(jsonObj!=null){

			  friendRank = jsonObj.optString("friend_rank");
			  rank = jsonObj.optString("rank");
			  score = jsonObj.optString("score");
			  userId = jsonObj.optString("user_id");
			  nickname = jsonObj.optString("nick_name");
			  headUrl = jsonObj.optString("head_url");
			  gender = jsonObj.optString("gender");
		  
		  }	
	}
}
