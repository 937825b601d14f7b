package com.elmetia.network;

/**
 * Receives the answer of a community server request, on the main thread.
 */
public interface ResponseCallback {

    void onResponse(ServerResponse response);
}
