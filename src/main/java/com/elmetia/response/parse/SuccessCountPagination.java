package com.elmetia.response.parse;

import org.json.JSONObject;

/**
 * @hide
 */
public class SuccessCountPagination implements Pagination {

	private int successCount;
	
	/**
	 * Static, so every instance shares it. Each create call overwrites it, and getRawJson on any
	 * instance returns the JSON from the latest call.
	 */
	private static JSONObject source;
	
	public static final SuccessCountPagination create(JSONObject jsonObj){
		
	    source = jsonObj;
		
		SuccessCountPagination model = new SuccessCountPagination();
		model.parse(jsonObj);

		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		// A missing success_count reads as 0.
		successCount = jsonObj.optInt("success_count");
    }

	public int getSuccessCount() {
		return successCount;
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
		return source;
	}

	@Override
	public int getTotalCount() {
		return 0;
	}
}
