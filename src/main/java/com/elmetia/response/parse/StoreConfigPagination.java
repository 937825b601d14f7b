package com.elmetia.response.parse;

import com.lanvotec.util.KTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 *
 */
public class StoreConfigPagination implements Pagination {

    /** whether the store trigger is displayed in the main page */
    private boolean mainPageOn;
    /** whether the store trigger is displayed in the profile */
    private boolean profileOn;
    /** whether the store trigger is displayed in another user's page */
    private boolean userPageOn;
    /** whether the store trigger is displayed in discussion */
    private boolean discussionOn;
    /** whether the store trigger is displayed in screenshot */
    private boolean screenshotOn;
	
	public static final StoreConfigPagination create(JSONObject jsonObj){
		StoreConfigPagination model = new StoreConfigPagination();
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
	    // If store_config or display_storetrigger_in is missing, the catch leaves every flag false.
	    try {
			JSONObject storeConfig = jsonObj.getJSONObject("store_config");
			JSONObject store = storeConfig.getJSONObject("display_storetrigger_in");
			
			// Only the exact string "on" enables a flag; a missing key gives an empty string and
			// reads as off.
			mainPageOn = store.optString("mainpage").equals("on");
			profileOn = store.optString("profile").equals("on");
			userPageOn = store.optString("userpage").equals("on");
			discussionOn = store.optString("discussion").equals("on");
			screenshotOn = store.optString("screenshot").equals("on");
		} catch (JSONException e) {
			KTLog.e("YpStoreConfigPagination", "parse failed", e);
		}
    }

	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public JSONObject getRawJson() {
		// No raw JSON is kept for this response.
		return null;
	}

	@Override
	public int getTotalCount() {
		return 0;
	}
}
