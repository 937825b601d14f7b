/*
 * Pairs a required toJson string writer with a parseJson reader that defaults to doing nothing.
 */
package com.elmetia.model;

import org.json.JSONObject;

/**
 * A model that writes itself as a JSON string and reads itself back from a JSON object or string.
 */
public interface JsonSerializable {

	public String toJson();

	/**
	 * A non-null jsonObj wins over jsonString, as in JsonHelper.toJsonObject. Models that are only
	 * written, such as ResponseEvent, keep this no-op.
	 */
	public default void parseJson(JSONObject jsonObj, String jsonString) {
	}
}
