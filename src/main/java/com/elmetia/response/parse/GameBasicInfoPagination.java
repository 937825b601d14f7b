/*
 * Reads a game's app info and its topic category list from a nested JSON response. parse needs
 * both app_info and topic_config to be present. If either is missing, the outer catch logs the
 * error and categories stays null, which getCount reports as 0. getRawJson returns null, and time
 * and total count are 0.
 */
package com.elmetia.response.parse;

import com.lanvotec.util.KTLog;
import com.elmetia.model.GameInfo;
import com.elmetia.model.BaseInfo.TopicCategory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 *
 */
public class GameBasicInfoPagination implements Pagination{

    /** the topic category list */
    public ArrayList<TopicCategory> categories;
    
    private GameInfo gameInfo;
	
	public static final GameBasicInfoPagination create(JSONObject jsonObj){
		GameBasicInfoPagination model = new GameBasicInfoPagination();
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
	    try {
			gameInfo = GameInfo.fromJson(jsonObj.getJSONObject("app_info"));
			JSONArray categoryArray = jsonObj.getJSONObject("topic_config").optJSONArray("category_list");
			int len = categoryArray == null ? 0 : categoryArray.length();
			categories = new ArrayList<TopicCategory>();
			for(int i=0; i<len; i++){
				// Each category is parsed in its own try, so one bad entry is logged and dropped
				// while the rest are still kept.
				try {
					TopicCategory model = TopicCategory.fromJson(categoryArray.getJSONObject(i));
					categories.add(model);
				} catch (Exception e) {
					KTLog.e("YpGameBastInfoPagination", "parse failed", e);
				}
			}
		} catch (JSONException e) {
			KTLog.e("YpGameBastInfoPagination", "parse failed", e);
		}
    }

	@Override
	public int getCount() {
		return categories == null ? 0 : categories.size();
	}

	@Override
	public JSONObject getRawJson() {
		return null;
	}

	@Override
	public int getTotalCount() {
		return 0;
	}

	@Override
	public long getTime() {
		return 0;
	}
}
