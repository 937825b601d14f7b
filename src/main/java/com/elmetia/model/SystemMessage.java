/*
 * Parses one system message, keeping its text, links, alert level and status as strings and its
 * creation time as a number.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.util.JsonHelper;

import org.json.JSONObject;

public class SystemMessage {

	public String msgId;
	public String type;
	public long createTime;
	public String title;
	public String content;
	public String downloadUrl;
	public String iconUrl;
	public String alertLevel;
	public String status;
	
	public void parseJson(JSONObject jsonObj, String jsonString) {

		jsonObj = JsonHelper.toJsonObject(jsonString, jsonObj);
		if (jsonObj != null) {
			// 消息ID
			msgId = jsonObj.optString("msg_id");

			// 类型
			type = jsonObj.optString("type");

			// 创建时间
			String tempCreateTime = jsonObj.optString("create_time");
			// An empty or absent create_time leaves createTime at its old value, which is 0 on a
			// new object. A non-numeric value throws NumberFormatException. The number is kept as
			// sent, with no unit change.
			if (!TextUtils.isEmpty(tempCreateTime)) {
				createTime = Long.parseLong(tempCreateTime);
			}

			// 标题
			title = jsonObj.optString("title");

			// 系统消息
			content = jsonObj.optString("content");

			downloadUrl = jsonObj.optString("download_url");

			iconUrl = jsonObj.optString("icon_url");

			alertLevel = jsonObj.optString("alert_level");
			
			status = jsonObj.optString("status");

		}
	}

}
