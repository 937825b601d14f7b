package com.elmetia.network;

/**
 * Something that takes a request and reports its outcome to a callback.
 */
public interface HttpLoader {

	void handleInfo(HttpConnInfo info);

	void setRequestListener(HttpCallback requestListener);
}
