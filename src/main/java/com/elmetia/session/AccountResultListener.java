package com.elmetia.session;

/**
 * Result of a login, bind or register call made through SnsLoginHelper.
 */
public interface AccountResultListener {
    void onResult(boolean success, int errorCode, String message);
}
