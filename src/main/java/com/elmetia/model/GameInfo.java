/*
 * Parses one game's app version, ids, name, icon link and download link from JSON into strings;
 * only the game id is exposed, through getId.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class GameInfo implements Identifiable {
	
	/** 客户端版本 */
	private String appVersion;
	/** 游戏ID*/
	private String gameId;
	/** 游戏组ID */
	private String groupId;
	/** 游戏名称 */
	private String appName;
	/** 游戏图标URL*/
	private String iconUrl;
	/** 游戏下载地址 */
	private String downloadUrl;
	
	

	public static final GameInfo fromJson(JSONObject jsonObj) {
		GameInfo gameModel = new GameInfo();
		gameModel.parseJson(jsonObj);
		return gameModel;
	}

	/**
	 * jsonObj must be non-null. optString turns a numeric game_id of 12 into "12" and gives "" for
	 * any absent key.
	 */
	void parseJson(JSONObject jsonObj) {
		
		appVersion = jsonObj.optString("app_version");
		gameId = jsonObj.optString("game_id");
		groupId = jsonObj.optString("game_groupid");
		appName = jsonObj.optString("app_name");
		iconUrl = jsonObj.optString("app_icon_url");
		downloadUrl = jsonObj.optString("app_download_url");
	}
	@Override
	public String getId() {
		return gameId;
	}

}
