/*
 * One method reports the outcome; callers must check the token for null.
 */
package com.elmetia.auth;

/**
 * Result of an SNS authorization: the SNS user id and access token, the token null on failure.
 */
public interface SnsAuthCallback {
    void onAuthResult(String snsUid, String snsAccessToken);
}
