/*
 * Holds one image posted in a topic. fromJson always returns a model, and parseJson fills it from
 * a JSON object. Times are kept in milliseconds, and the creator is a nested UserInfo. The getters
 * expose the parsed values read-only.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class TopicImage implements Identifiable {

	private long topicId;
	private String url;
	private int replyCount;
	private String content;
	private int likeCount;
	private UserInfo creator;
	private long createTime;
	private long modifyTime;
	
	/**
	 * Never returns null. A null obj gives a model with all defaults.
	 */
	public static final TopicImage fromJson(JSONObject obj) {
		TopicImage model = new TopicImage();
		model.parseJson(obj);
		return model;
	}

	/**
	 * A null obj leaves every field at its default.
	 */
	void parseJson(JSONObject obj) {
		if (obj != null) {
			topicId = obj.optLong("topic_id");
			url = obj.optString("url");
			// Times are multiplied by 1000 to get milliseconds, e.g. 1500 becomes 1500000. A
			// missing key gives 0.
			createTime = obj.optLong("create_time") * 1000;
			modifyTime = obj.optLong("modify_time") * 1000;
			content = obj.optString("content");
			// A missing count gives 0.
			replyCount = obj.optInt("reply_count");
			likeCount = obj.optInt("like_count");
			JSONObject jsonObj = obj.optJSONObject("creator");
			// creator stays null when "creator" is absent or not an object.
			if (jsonObj != null) {
				// This only runs when "creator" holds an object.
				creator = UserInfo.fromJson(jsonObj);
			}
		}
	}

	/**
	 * @return the topicId
	 */
	public long getTopicId() {
		return topicId;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the replyCount
	 */
	public int getReplyCount() {
		return replyCount;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return the topicLikeCount
	 */
	public int getLikeCount() {
		return likeCount;
	}

	/**
	 * Because the id comes from topicId, two images of the same topic return the same id.
	 */
	@Override
	public String getId() {
		// This is the decimal topicId, so a missing "topic_id" gives "0".
		return String.valueOf(topicId);
	}

	/**
	 * creator
	 */
	public UserInfo getCreator() {
		return creator;
	}

	/**
	 * @return the createTime
	 */
	public long getCreateTime() {
		return createTime;
	}

	/**
	 * @return the modifyTime
	 */
	public long getModifyTime() {
		return modifyTime;
	}

}
