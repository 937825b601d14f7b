/*
 * Models a forum topic and converts it both ways between JSON and fields, so pages can be cached
 * as JSON and read back. parseJson replaces the scalar fields and the image list, and builds the
 * creator through UserInfo.fromJson. toJson writes the creator back through UserInfo.toJson. Times
 * are milliseconds inside the object and seconds in JSON.
 */
package com.elmetia.model;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A topic of the topic lists, the home page and the detail page. It is also built from a user's
 * own topic (TopicModel) and from a gallery image (TopicImage).
 */
public class Topic implements Identifiable {

	private long topicId;
	/** "topic" or "promotion" */
	private String type;
	private String title;
	private String content;
	private int category;
	private String labels;
	/** A promotion's download link. */
	private String url;
	private ArrayList<String> imageUrls = new ArrayList<String>();
	private UserInfo creator;
	private int replyCount;
	private int likeCount;
	/** 0 means open for replies. */
	private int lockStatus;
	private long createTime;
	private long modifyTime;

	/**
	 * obj may be null, which gives a topic with default fields and an empty image list.
	 */
	public static final Topic fromJson(JSONObject obj) {
		Topic model = new Topic();
		model.parseJson(obj);
		return model;
	}

	/**
	 * A null obj leaves every field at its default. Times arrive in seconds and are kept in
	 * milliseconds.
	 */
	void parseJson(JSONObject obj) {
		if (obj != null) {
			topicId = obj.optLong("topic_id");
			type = obj.optString("type");
			title = obj.optString("title");
			content = obj.optString("content");
			category = obj.optInt("category");
			labels = obj.optString("labels");
			url = obj.optString("url");
			// A new list is made on each parse, so a list taken earlier from getImageUrls is not
			// changed by a later parse.
			imageUrls = new ArrayList<String>();
			JSONArray urls = obj.optJSONArray("image_urls");
			int len = urls == null ? 0 : urls.length();
			for (int i = 0; i < len; i++) {
				imageUrls.add(urls.optString(i));
			}
			// With no creator object, the previous creator is kept; on a fresh topic it stays
			// null.
			JSONObject jsonObj = obj.optJSONObject("creator");
			if (jsonObj != null) {
				creator = UserInfo.fromJson(jsonObj);
			}
			replyCount = obj.optInt("reply_count");
			likeCount = obj.optInt("like_count");
			lockStatus = obj.optInt("lock_status");
			// Example: a create_time of 1500 becomes 1500000.
			createTime = obj.optLong("create_time") * 1000;
			modifyTime = obj.optLong("modify_time") * 1000;
		}
	}

	/**
	 * Uses the same keys as parseJson, so cached pages parse back to the same topics.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("topic_id", topicId);
			obj.put("type", type);
			obj.put("title", title);
			obj.put("content", content);
			obj.put("category", category);
			obj.put("labels", labels);
			obj.put("url", url);
			JSONArray urls = new JSONArray();
			// A null list set through setImageUrls is written as an empty array.
			int len = imageUrls == null ? 0 : imageUrls.size();
			for (int i = 0; i < len; i++) {
				urls.put(imageUrls.get(i));
			}
			obj.put("image_urls", urls);
			// A null creator omits the key, and parseJson then leaves creator null.
			if (creator != null) {
				obj.put("creator", creator.toJson());
			}
			obj.put("reply_count", replyCount);
			obj.put("like_count", likeCount);
			obj.put("lock_status", lockStatus);
			// Integer division drops sub-second parts: 1999 ms is written as 1 and reads back as
			// 1000.
			obj.put("create_time", createTime / 1000);
			obj.put("modify_time", modifyTime / 1000);
		} catch (JSONException e) {
			KTLog.e("Topic", "toJson failed", e);
		}
		return obj;
	}

	@Override
	public String getId() {
		// A topic without topic_id gives "0".
		return String.valueOf(topicId);
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setLabels(String labels) {
		this.labels = labels;
	}

	/**
	 * Returns the live list; changing it changes this topic and what toJson writes.
	 */
	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public UserInfo getCreator() {
		return creator;
	}

	public void setCreator(UserInfo creator) {
		this.creator = creator;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}
}
