/*
 * Reads a single success_count from a JSON object and keeps the input so getRawJson returns it.
 * Time and both counts report 0 because nothing is listed.
 */
package com.elmetia.response.parse;

import org.json.JSONObject;

/**
 * @hide
 */
public class SuccessCountPagination implements Pagination {

	private int successCount;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final SuccessCountPagination create(JSONObject jsonObj){
		
		SuccessCountPagination model = new SuccessCountPagination();
		model.source = jsonObj;
		model.parse(jsonObj);

		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		// optInt gives 0 for a missing or non-numeric key, the same value as a real count of zero.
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
