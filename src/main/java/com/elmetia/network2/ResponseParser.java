package com.elmetia.network2;

/**
 * Turns a server response into the model its request type expects.
 */
public interface ResponseParser {

    Object parseResponse(ServerResponse response);
}
