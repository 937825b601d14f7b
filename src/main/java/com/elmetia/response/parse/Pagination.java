package com.elmetia.response.parse;

import org.json.JSONObject;

/**
 * @hide
 *
 */
public interface Pagination {
	/**
	 * parse the JSONObject and store value
	 */
	public void parse(JSONObject jsonObj);
	
	/**
	 * get the JSONObject used during parse
	 */
	public JSONObject getRawJson();
	
	/** get time returned in JSON response */
	public long getTime();
	
	/**
	 * get the count of content in this pagination
	 */
	public int getCount();
	
	/**
	 * Total across all pages when the response has one. Most implementations without a total
	 * return 0.
	 */
	public int getTotalCount();
}
