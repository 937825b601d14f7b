/*
 * Parses a page of system messages with its total, keeping the input so getRawJson returns it.
 * parse first reads last_msg_id. If the contents array is non-empty, it then replaces that value
 * with the msgId of the first message.
 */
package com.elmetia.response.parse;

import com.elmetia.model.SystemMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @hide
 *
 */
public class MessagePagination implements Pagination {

	/** total message count */
	private int total;
	/** the last message id */
	private String lastMsgId;
	/** the content of every message */
	public ArrayList<SystemMessage> contents;
	
	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final MessagePagination create(JSONObject jsonObj){
		
		MessagePagination model = new MessagePagination();
		model.source = jsonObj;
		model.parse(jsonObj);
		
		return model;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		total = jsonObj.optInt("total");
		lastMsgId = jsonObj.optString("last_msg_id");
		JSONArray contentArray = jsonObj.optJSONArray("contents");
		// If contents is absent, the list is empty and lastMsgId keeps the value read from
		// last_msg_id, which is an empty string if that key is missing too.
		int len = contentArray == null ? 0 : contentArray.length();
		contents = new ArrayList<SystemMessage>();
		for(int i=0; i<len; i++){
			SystemMessage model = new SystemMessage();
			model.parseJson(contentArray.optJSONObject(i),null);
			contents.add(model);
			// Only index 0 sets lastMsgId, so with messages a, b, c it becomes a's msgId whatever
			// last_msg_id said.
			if(i==0){
				lastMsgId = model.msgId;
			}
		}
    }

	public String getLastMsgId() {
		return lastMsgId;
	}

	public ArrayList<SystemMessage> getContents() {
		return contents;
	}
	
	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public int getCount() {
		return getContents() == null ? 0 : getContents().size();
	}
	
	@Override
	public JSONObject getRawJson() {
		return source;
	}

	@Override
	public int getTotalCount() {
		return total;
	}
}
