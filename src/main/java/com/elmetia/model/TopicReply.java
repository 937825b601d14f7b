/*
 * Represents one reply. It is parsed from and written to JSON with the same keys, and it keeps
 * created_at in milliseconds. Only the like and dislike counts can change after parsing, through
 * their setters; every other field is fixed once parseJson has run.
 */
package com.elmetia.model;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply to a topic.
 */
public class TopicReply implements Identifiable {

	private long replyId;
	private long topicId;
	private UserInfo user;
	private long createdAt;
	private String content;
	private int likeCount;
	private int dislikeCount;
	/**
	 * Starts empty, never null.
	 */
	private ArrayList<String> images = new ArrayList<String>();

	public static final TopicReply fromJson(JSONObject obj) {
		TopicReply model = new TopicReply();
		model.parseJson(obj);
		return model;
	}

	/**
	 * A null obj leaves every field at its default. created_at arrives in seconds and is kept in
	 * milliseconds.
	 */
	void parseJson(JSONObject obj) {
		if (obj != null) {
			replyId = obj.optLong("reply_id");
			topicId = obj.optLong("topic_id");
			JSONObject userJson = obj.optJSONObject("user");
			if (userJson != null) {
				user = UserInfo.fromJson(userJson);
			}
			createdAt = obj.optLong("created_at") * 1000;
			content = obj.optString("content");
			likeCount = obj.optInt("like_count");
			dislikeCount = obj.optInt("dislike_count");
			// Replaced on each parse, so an earlier parse's images do not remain.
			images = new ArrayList<String>();
			JSONArray urls = obj.optJSONArray("images");
			int len = urls == null ? 0 : urls.length();
			for (int i = 0; i < len; i++) {
				images.add(urls.optString(i));
			}
		}
	}

	/**
	 * Uses the same keys as parseJson.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("reply_id", replyId);
			obj.put("topic_id", topicId);
			if (user != null) {
				obj.put("user", user.toJson());
			}
			// Written back in whole seconds, so any sub-second part of createdAt is dropped.
			obj.put("created_at", createdAt / 1000);
			obj.put("content", content);
			obj.put("like_count", likeCount);
			obj.put("dislike_count", dislikeCount);
			JSONArray urls = new JSONArray();
			for (String url : images) {
				urls.put(url);
			}
			obj.put("images", urls);
		} catch (JSONException e) {
			// On failure the partly filled object is returned, not null.
			KTLog.e("TopicReply", "toJson failed", e);
		}
		return obj;
	}

	/**
	 * The decimal reply id.
	 */
	@Override
	public String getId() {
		// The reply's own id, not the topic's. A missing "reply_id" gives "0".
		return String.valueOf(replyId);
	}

	public long getTopicId() {
		return topicId;
	}

	public UserInfo getUser() {
		return user;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public String getContent() {
		return content;
	}

	public int getLikeCount() {
		return likeCount;
	}

	/**
	 * This changes only this object's field, and toJson then writes the new value.
	 */
	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getDislikeCount() {
		return dislikeCount;
	}

	public void setDislikeCount(int dislikeCount) {
		this.dislikeCount = dislikeCount;
	}

	public ArrayList<String> getImages() {
		return images;
	}
}
