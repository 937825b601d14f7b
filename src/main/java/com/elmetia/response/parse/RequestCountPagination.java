/*
 * Reads a request count and a time value from a JSON object and keeps the input for getRawJson.
 * getTime and getTimestamp both return the same parsed time, while getCount and getTotalCount are
 * 0.
 */
package com.elmetia.response.parse;

import org.json.JSONObject;

/**
 * @hide
 */
public class RequestCountPagination implements Pagination {

	private int requestCount;
	private long time;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final RequestCountPagination create(JSONObject jsonObj){
		
		RequestCountPagination model = new RequestCountPagination();
		model.source = jsonObj;
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		// optInt and optLong give 0 for a missing or non-numeric key.
		requestCount = jsonObj.optInt("request_count");
		time = jsonObj.optLong("time");
    }

	public int getRequestCount() {
		return requestCount;
	}
	
	
	public long getTimestamp() {
		return time;
	}

	@Override
	public long getTime() {
		return time;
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
