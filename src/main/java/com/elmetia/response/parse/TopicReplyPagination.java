/*
 * Parses a page of topic replies with a total and a time, and rebuilds JSON from the parsed state
 * instead of keeping the input. getRawJson writes total, time and each reply's toJson under the
 * keys that parse reads. getCount is the number of replies, getTotalCount is the total, and
 * getTime goes through getTimestamp.
 */
package com.elmetia.response.parse;

import com.lanvotec.util.KTLog;
import com.elmetia.model.TopicReply;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class TopicReplyPagination implements Pagination {
    private int total;
    private long time;
    private ArrayList<TopicReply> replies;
    
    public static final TopicReplyPagination create(JSONObject jsonObj) {
        TopicReplyPagination pagination = new TopicReplyPagination();
        pagination.parse(jsonObj);
        return pagination;
    }

    @Override
    public void parse(JSONObject jsonObj) {
        total = jsonObj.optInt("total");
        // time is read with optInt and widened to long; a missing key gives 0, as does a missing
        // total.
        time = jsonObj.optInt("time");
        JSONArray topicReplyArray = jsonObj.optJSONArray("replies");
        int len = (topicReplyArray == null ? 0 : topicReplyArray.length());
        replies = new ArrayList<TopicReply>();
        // One TopicReply.fromJson result is added per array slot, with null passed for a slot that
        // is not an object, so the list length matches the array length.
        for(int i=0; i<len; i++){
            TopicReply topicReply = TopicReply.fromJson(topicReplyArray.optJSONObject(i));
            replies.add(topicReply);
        }
    }

    @Override
    public JSONObject getRawJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("total", total);
            jsonObj.put("time", time);
            JSONArray replyArray = new JSONArray();
            // With no parsed replies, the output still carries an empty replies array.
            int len = (replies == null ? 0 : replies.size());
            for(int i=0; i<len; ++i){
                replyArray.put(replies.get(i).toJson());
            }
            jsonObj.put("replies", replyArray);
        } catch (JSONException e) {
            KTLog.e("YpTopicReplyPagination", "toJson failed", e);
        }
        
        return jsonObj;
    }
    
    public int getTotal() {
        return total;
    }

    public ArrayList<TopicReply> getReplies() {
        return replies;
    }

    @Override
    public long getTime() {
        return getTimestamp();
    }

    @Override
    public int getCount() {
        return getReplies() == null ? 0 : getReplies().size();
    }

    @Override
    public int getTotalCount() {
        return total;
    }
    
    public long getTimestamp() {
        return time;
    }
}
