/*
 * Wraps one notice's text content parsed from JSON; it has no id.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class Notice implements Identifiable {
	
	/** 内容 */
	private String content;
	


	public static final Notice fromJson(JSONObject obj) {
		Notice model = new Notice();
		model.parseJson(obj);
		return model;
	}

	/**
	 * A null json leaves content null; a missing key gives "".
	 */
	void parseJson(JSONObject json) {
		if (json != null) {
			content = json.optString("content");
		}  
		
	}
	
	@Override
	public String getId() {
		return null;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

}
