/*
 * Represents a topic from a user's topic list. parseJson reads server JSON, turning second
 * timestamps into milliseconds, and toJson writes the same keys back with milliseconds divided
 * down to seconds, so a written topic parses back to the same fields. Detail holds the row-only
 * data: the nickname, the image URLs and the optional latest reply. UserTopicItem reads this data
 * to bind its thumbnails and reply line, and it copies the top-level fields into a Topic when the
 * row is clicked.
 */
package com.elmetia.model;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A topic in a user's own topic list, with the details that its row shows.
 */
public class TopicModel implements Identifiable {

	private long topicId;
	private String title;
	private String content;
	private UserInfo author;
	private int category;
	private long createTime;
	private long updateTime;
	private int status;
	private int replyCount;
	private int likeCount;
	private String labels;
	/**
	 * Starts non-null, so getDetail is safe to call even when parseJson never ran or got a null
	 * obj.
	 */
	private Detail detail = new Detail();

	/**
	 * What the row shows besides the text: the author's nickname, the images and the latest
	 * reply.
	 */
	public static class Detail {
		private String nickname;
		/**
		 * Starts empty, never null, so callers can read its size without a null check.
		 */
		private ArrayList<String> imageUrls = new ArrayList<String>();
		/**
		 * Set only when "latest_reply" is a JSON object.
		 */
		private LatestReply latestReply;

		public String getNickname() {
			return nickname;
		}

		public ArrayList<String> getImageUrls() {
			return imageUrls;
		}

		/**
		 * null when the topic has no reply.
		 */
		public LatestReply getLatestReply() {
			return latestReply;
		}
	}

	public static class LatestReply {
		/** The nickname of the reply's author. */
		public String author;
	}

	public static final TopicModel fromJson(JSONObject obj) {
		TopicModel model = new TopicModel();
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
			title = obj.optString("title");
			content = obj.optString("content");
			JSONObject authorJson = obj.optJSONObject("author");
			if (authorJson != null) {
				author = UserInfo.fromJson(authorJson);
			}
			category = obj.optInt("category");
			createTime = obj.optLong("create_time") * 1000;
			updateTime = obj.optLong("update_time") * 1000;
			status = obj.optInt("status");
			replyCount = obj.optInt("reply_count");
			likeCount = obj.optInt("like_count");
			labels = obj.optString("labels");
			// A fresh Detail on every parse, so images from an earlier parse never pile up. It is
			// reset even when "detail" is missing.
			detail = new Detail();
			JSONObject detailJson = obj.optJSONObject("detail");
			if (detailJson != null) {
				detail.nickname = detailJson.optString("nickname");
				JSONArray urls = detailJson.optJSONArray("image_urls");
				int len = urls == null ? 0 : urls.length();
				for (int i = 0; i < len; i++) {
					// Entries keep their array order, and that order gives each image its index in
					// UserTopicItem.
					detail.imageUrls.add(urls.optString(i));
				}
				JSONObject replyJson = detailJson.optJSONObject("latest_reply");
				if (replyJson != null) {
					detail.latestReply = new LatestReply();
					// A reply object without "author" gives "".
					detail.latestReply.author = replyJson.optString("author");
				}
			}
		}
	}

	/**
	 * Uses the same keys as parseJson, so cached pages parse back to the same topics.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			// Writing divides the times back down. For example, an updateTime of 1600000000123 is
			// written as 1600000000, which parses back as 1600000000000, so any sub-second part is
			// lost.
			obj.put("topic_id", topicId);
			obj.put("title", title);
			obj.put("content", content);
			if (author != null) {
				// With no author the key is left out, so parsing leaves author null.
				obj.put("author", author.toJson());
			}
			obj.put("category", category);
			obj.put("create_time", createTime / 1000);
			obj.put("update_time", updateTime / 1000);
			obj.put("status", status);
			obj.put("reply_count", replyCount);
			obj.put("like_count", likeCount);
			// org.json drops a key whose value is null, so a null title, content or labels is left
			// out and parses back as "".
			obj.put("labels", labels);
			JSONObject detailJson = new JSONObject();
			detailJson.put("nickname", detail.nickname);
			JSONArray urls = new JSONArray();
			for (String url : detail.imageUrls) {
				urls.put(url);
			}
			detailJson.put("image_urls", urls);
			if (detail.latestReply != null) {
				JSONObject replyJson = new JSONObject();
				replyJson.put("author", detail.latestReply.author);
				detailJson.put("latest_reply", replyJson);
			}
			obj.put("detail", detailJson);
		} catch (JSONException e) {
			// On failure the partly filled object is returned, not null.
			KTLog.e("TopicModel", "toJson failed", e);
		}
		return obj;
	}

	/**
	 * The decimal topic id.
	 */
	@Override
	public String getId() {
		// A missing "topic_id" gives "0".
		return String.valueOf(topicId);
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public UserInfo getAuthor() {
		return author;
	}

	public int getCategory() {
		return category;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public int getStatus() {
		return status;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public String getLabels() {
		return labels;
	}

	public Detail getDetail() {
		return detail;
	}
}
