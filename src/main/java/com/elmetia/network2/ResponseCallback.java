package com.elmetia.network2;

/**
 * Receives the answer of a community server request, on the main thread.
 */
public interface ResponseCallback {

    void onResponse(ServerResponse response);
}
