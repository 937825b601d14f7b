/*
 * Holds one SNS user's profile fields. The full constructor fills them all, while the no-argument
 * one leaves the strings null and gender 0. Only userId and snsType have setters, so the other
 * fields never change after construction, and an object built empty keeps null for them.
 */
package com.lanvotec.plugin.sns;

/**
 * A user's profile on an SNS, as an SNS plugin's "requestUserInfo" action gives it.
 */
public class KTSNSUser {

	private String userId;

	private String snsType;

	private String nickname;

	private String screenName;

	private String avatarUrl;

	private String city;

	private int gender;

	public KTSNSUser() {
	}

	public KTSNSUser(String userId, String snsType, String nickname, String screenName, String avatarUrl, String city, int gender) {
		this.userId = userId;
		this.snsType = snsType;
		this.nickname = nickname;
		this.screenName = screenName;
		this.avatarUrl = avatarUrl;
		this.city = city;
		this.gender = gender;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSnsType() {
		return snsType;
	}

	public void setSnsType(String snsType) {
		this.snsType = snsType;
	}

	public String getNickname() {
		return nickname;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getCity() {
		return city;
	}

	public int getGender() {
		return gender;
	}
}
