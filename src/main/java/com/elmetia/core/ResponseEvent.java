/*
 * Serialises an event type, a success flag (true unless cleared) and optional params into a JSON
 * string with keys "what", "success" and "params".
 */
package com.elmetia.core;

import com.elmetia.model.JsonSerializable;

import org.json.JSONObject;

public class ResponseEvent implements JsonSerializable {
	public int eventType;
	public Object params;
	public boolean success = true;
	
	@Override
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("what", eventType);
			json.put("success", success);
			// Params are included only when they are JsonSerializable and their toJson text parses
			// as a JSON object. Otherwise the exception is swallowed and the output keeps only
			// what and success.
			if (params instanceof JsonSerializable) {
				json.put("params", new JSONObject(((JsonSerializable) params).toJson()));
			}			
		} catch (Exception e) {

		}
		return json.toString();
	}
	
	 
}
