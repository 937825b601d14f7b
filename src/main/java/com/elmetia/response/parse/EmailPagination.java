/*
 * Reads one email string from a JSON object and rebuilds a one-key JSON object from it; the time
 * and count methods report 0 because no list is held.
 */
package com.elmetia.response.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class EmailPagination implements Pagination {

	private String email;
	
	public static final EmailPagination create(JSONObject jsonObj){
		EmailPagination model = new EmailPagination();
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		email = jsonObj.optString("email");
    }

	/**
	 * Only the email key is written back, so any other keys in the parsed input are not kept.
	 */
	@Override
	public JSONObject getRawJson() {
		JSONObject json = new JSONObject();
	    try {
			json.put("email", email);
		} catch (JSONException e) {}
		
		return json;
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
	public int getTotalCount() {
		return 0;
	}
}
