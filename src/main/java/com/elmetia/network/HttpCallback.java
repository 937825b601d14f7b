/*
 * Carries the outcome of one exchange: a start notice, a response with its status and body, and an
 * error signal.
 */
package com.elmetia.network;

/**
 * Result of one exchange started through HttpManager.send. The calls come from the worker thread
 * that ran the exchange.
 */
public interface HttpCallback {

	void onStart();

	/**
	 * @param code the HTTP status
	 * @param data the response body, empty when the server sent none
	 */
	void onResponse(int code, byte[] data);

	/**
	 * The request could not be sent or its answer could not be read.
	 */
	void onError();
}
