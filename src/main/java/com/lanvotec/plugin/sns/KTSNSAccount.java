/*
 * Holds a user id and access token that only the constructor sets; there are no setters, so an
 * instance never changes.
 */
package com.lanvotec.plugin.sns;

/**
 * An account signed in on an SNS, as an SNS plugin's "authorize" and "account" actions give it.
 */
public class KTSNSAccount {

	private String userId;

	private String accessToken;

	public KTSNSAccount(String userId, String accessToken) {
		this.userId = userId;
		this.accessToken = accessToken;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
