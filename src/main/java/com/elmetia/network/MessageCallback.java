package com.elmetia.network;

import android.os.Message;

/**
 * A piece of work that ComponentHub runs on the main thread.
 */
public interface MessageCallback {

    void handleMessage(Message msg);
}
