package com.elmetia.network;

/**
 * A component registered on the ComponentHub, released when the hub is destroyed.
 */
public interface Lifecycle {

    void reset();
}
