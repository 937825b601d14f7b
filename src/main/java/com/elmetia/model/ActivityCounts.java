/*
 * Holds the counts from one poll as parsed by fromJson, which is the only place the fields are
 * set; all other members are read-only getters.
 */
package com.elmetia.model;

import org.json.JSONObject;

/**
 * The activity counts polled by UserStatusPuller: new replies and likes since the change time that
 * the previous poll returned.
 */
public class ActivityCounts {

	/**
	 * Kept as the raw string and never parsed here.
	 */
	private String changeTime;
	private int topicReplyCount;
	private int imageReplyCount;
	private int topicLikeCount;
	private int imageLikeCount;
	private int replyLikeCount;

	/**
	 * A null obj gives a null changeTime and all counts at 0. Missing keys give "" and 0 through
	 * optString and optInt.
	 */
	public static final ActivityCounts fromJson(JSONObject obj) {
		ActivityCounts model = new ActivityCounts();
		if (obj != null) {
			model.changeTime = obj.optString("change_time");
			model.topicReplyCount = obj.optInt("topic_reply_count");
			model.imageReplyCount = obj.optInt("image_reply_count");
			model.topicLikeCount = obj.optInt("topic_like_count");
			model.imageLikeCount = obj.optInt("image_like_count");
			model.replyLikeCount = obj.optInt("reply_like_count");
		}
		return model;
	}

	/**
	 * Sent back as "time" on the next poll.
	 */
	public String getChangeTime() {
		return changeTime;
	}

	public int getTopicReplyCount() {
		return topicReplyCount;
	}

	public int getImageReplyCount() {
		return imageReplyCount;
	}

	public int getTopicLikeCount() {
		return topicLikeCount;
	}

	public int getImageLikeCount() {
		return imageLikeCount;
	}

	public int getReplyLikeCount() {
		return replyLikeCount;
	}
}
