package com.elmetia.network;

/**
 * Turns a server response into the model its request type expects.
 */
public interface ResponseParser {

    Object parseResponse(ServerResponse response);
}
