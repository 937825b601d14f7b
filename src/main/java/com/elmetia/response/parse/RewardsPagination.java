/*
 * Converts the contents array of a JSON response into KTRewardItem objects and keeps the input for
 * getRawJson. create sets the source before parse. setRewards replaces the list, and getCount and
 * getTotalCount both report its size.
 */
package com.elmetia.response.parse;

import com.lanvotec.util.KTLog;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @hide
 *
 */
public class RewardsPagination implements Pagination{

    public ArrayList<KTRewardItem> rewards;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final RewardsPagination create(JSONObject jsonObj){

		RewardsPagination model = new RewardsPagination();
		model.source = jsonObj;
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		JSONArray contentArray = jsonObj.optJSONArray("contents");
		int len = contentArray == null ? 0 : contentArray.length();
		
		rewards = new ArrayList<KTRewardItem>();
		// Each element is parsed inside its own try, so an element that is not an object, or one
		// that createFromJSON fails on, is logged and left out.
		for(int i=0; i<len; i++){
			try {
				KTRewardItem model = KTRewardItem.createFromJSON(contentArray.getJSONObject(i));
				rewards.add(model);
			} catch (Exception e) {
				KTLog.e("YpGameRewardsPagination", "parse failed", e);
			}
		}
    }

	public ArrayList<KTRewardItem> getRewards() {
		return rewards;
	}

	/**
	 * The given list is stored as it is, so later counts follow it, while getRawJson still returns
	 * the original input.
	 */
	public void setRewards(ArrayList<KTRewardItem> rewards) {
		this.rewards = rewards;
	}

	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public int getCount() {
		return getRewards() == null ? 0 : getRewards().size();
	}

	@Override
	public JSONObject getRawJson() {
		return source;
	}

	@Override
	public int getTotalCount() {
		return rewards.size();
	}
}
