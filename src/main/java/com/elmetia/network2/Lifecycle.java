package com.elmetia.network2;

/**
 * A component registered on the ComponentHub, released when the hub is destroyed.
 */
public interface Lifecycle {

    void reset();
}
