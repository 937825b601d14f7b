package com.elmetia.session;

/**
 * Result of a register or profile update; data is null when nothing is handed back.
 */
public interface RegisterListener {
    void onResult(boolean success, int errorCode, Object data);
}
