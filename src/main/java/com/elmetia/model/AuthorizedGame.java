/*
 * Holds an icon URL and a link URL. parseJson fills them from whichever JSON source JsonHelper
 * resolves, and callers read them as public fields.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonHelper;

import org.json.JSONObject;

/**
 * A game that a user has played, listed under the user in friend lists.
 */
public class AuthorizedGame {

	public String iconUrl;
	public String linkUrl;

	/**
	 * A null resolved object leaves the fields unchanged.
	 */
	public void parseJson(JSONObject jsonObj, String jsonString) {
		jsonObj = JsonHelper.toJsonObject(jsonString, jsonObj);
		if (jsonObj != null) {
			// Missing keys give "" rather than null.
			iconUrl = jsonObj.optString("icon_url");
			linkUrl = jsonObj.optString("link_url");
		}
	}
}
