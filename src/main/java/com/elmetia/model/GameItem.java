/*
 * Parses one listed game's id, name, description, icon URL and download URL from JSON and exposes
 * them through getters, with the id serving as its Identifiable id.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class GameItem implements Identifiable {
	
	/** 下载URL */
	private String downloadUrl;
	/**	游戏介绍	 */
	private String description;
	/**  游戏ID	 */
	private String id;
	/**  游戏图标URL	 */
	private String iconUrl;
	/**  游戏名称	 */
	private String name;

	public static final GameItem fromJson(JSONObject jsonObj) {
		GameItem gameModel = new GameItem();
		gameModel.parseJson(jsonObj);
		return gameModel;
	}

	/**
	 * jsonObj must be non-null. Every missing key yields "" rather than null, so getters return ""
	 * for absent data.
	 */
	void parseJson(JSONObject jsonObj) {
		
		id = jsonObj.optString("id");
		name = jsonObj.optString("name");
		description = jsonObj.optString("description");
		iconUrl = jsonObj.optString("icon_url");
		downloadUrl = jsonObj.optString("download_url");
	}
	@Override
	public String getId() {
		return id;
	}

	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * @return the downloadUrl
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

}
