/*
 * Timing and size limits read by the analytics plugin when it flushes and trims events.
 */
package com.lanvotec.plugin.analytics.um4kt;

public class Config {

	long sessionTimeoutMillis = 30 * 1000;

	long sendIntervalMillis = 10 * 1000;

	int maxCachedEvents = 200;

	int maxStoredEvents = 1000;

	int trimBatchSize = 200;

	public Config() {
	}

}
