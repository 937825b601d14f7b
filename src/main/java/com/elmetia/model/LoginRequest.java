/*
 * Carries login credentials and SNS or channel identifiers, and converts them to and from a flat
 * JSON object with camelCase keys.
 */
package com.elmetia.model;

import com.lanvotec.util.JsonHelper;

import org.json.JSONObject;

public class LoginRequest implements JsonSerializable {
	public String userName;
	public String password;
	public String snsType;
	public String snsuid;
	public String device;
	public String channelId;
	public String channelUserId;

	public int way;

	/**
	 * Exceptions from put are swallowed, so the string holds whatever was added before the
	 * failure. A null field's key is left out, because org.json drops a key put with null.
	 */
	@Override
	public String toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("userName", userName);
			obj.put("channelUserId", channelUserId);
			obj.put("password", password);
			obj.put("snsType", snsType);
			obj.put("snsuid", snsuid);
			obj.put("device", device);
			obj.put("channelId", channelId);
			obj.put("way", way);
		} catch (Exception e) {
		}

		return obj.toString();
	}

	/**
	 * Fields come from the object that JsonHelper.toJsonObject returns for the given string and
	 * object; a null result leaves them unchanged. A field that toJson wrote as null reads back as
	 * "", and a missing way reads back as 0.
	 */
	@Override
	public void parseJson(JSONObject jsonObj, String jsonString) {
		jsonObj = JsonHelper.toJsonObject(jsonString, jsonObj);
		
		if(jsonObj!=null){
			this.userName = jsonObj.optString("userName");
			this.channelUserId = jsonObj.optString("channelUserId");
			this.password = jsonObj.optString("password");
			this.snsType = jsonObj.optString("snsType");
			this.snsuid = jsonObj.optString("snsuid");
			this.device = jsonObj.optString("device");
			this.channelId = jsonObj.optString("channelId");
			this.way = jsonObj.optInt("way");
		}
	}
}
