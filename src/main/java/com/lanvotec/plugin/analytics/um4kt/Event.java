/*
 * Holds one analytics event: its session id, event id, duration, creation time and string-valued
 * parameters. The plugin builds events from a map when they are logged, writes them to its cache
 * file as toJson text and rebuilds them with fromJson when the file is read back. The valid flag
 * starts true and only a failed parse clears it; toJson then returns null, and loaded events with
 * the flag cleared are dropped.
 */
package com.lanvotec.plugin.analytics.um4kt;

import android.text.TextUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Event {

	String session;
	
	String eventId;

	/**
	 * No constructor sets this, so it stays 0 unless it is read back from JSON.
	 */
	long duration;

	long timestamp;

	Hashtable<String, String> params;

	boolean valid = true;

	Event() {
	}

	/**
	 * The timestamp is set when the event is built. Param values are stored through toString;
	 * null values are left out.
	 */
	Event(String appKey, String eventId, Map<String, String> eventParams) {
		this.eventId = eventId;
		timestamp = System.currentTimeMillis();
		// A null map leaves params null, and toJson then writes no params key.
		if (eventParams != null) {
			params = new Hashtable<String, String>();
			Set<String> set = eventParams.keySet();
			Iterator<String> iter = set.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = eventParams.get(key);
				if (value != null) {
					params.put(key, value.toString());
				}
			}
		}
	}

	void fromJson(String json) {
		// A null or empty string changes nothing and leaves valid true, so the caller keeps the
		// event with its default fields.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				session = obj.optString("session");
				eventId = obj.optString("eventId");
				duration = obj.optLong("duration");
				timestamp = obj.optLong("timestamp");

				JSONObject objParams = obj.optJSONObject("params");
				if(objParams != null){
					params = new Hashtable<String, String>();
					for(Iterator<String> iter = objParams.keys(); iter.hasNext();) {
						String key = iter.next();
						String value = objParams.optString(key);
						params.put(key, value);
					}
				}
			} catch (Exception e) {
				// Fields read before the failure keep their values; only the flag marks the event
				// as unusable.
				valid = false;
			}
		}
	}

	JSONObject toJson() {
		try {
			if (valid) {
				JSONObject obj = new JSONObject();
				obj.put("session", session);
				obj.put("eventId", eventId);
				obj.put("duration", duration);
				obj.put("timestamp", timestamp);
				if(params != null){
					JSONObject objParams = new JSONObject();
					for(Enumeration<String> iter = params.keys(); iter.hasMoreElements();){
						String key = iter.nextElement();
						String value = params.get(key);
						objParams.put(key, value);
					}
					obj.put("params", objParams);
				}
				return obj;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
