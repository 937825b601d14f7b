/*
 * Parses a page of topics with a total and a time, and rebuilds JSON from the parsed state rather
 * than keeping the input. getRawJson writes total, time and each topic's toJson under the same
 * keys that parse reads. getCount is the list size, getTotalCount is the total, and getTime goes
 * through getTimestamp.
 */
package com.elmetia.response.parse;

import com.lanvotec.util.KTLog;
import com.elmetia.model.Topic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class TopicPagination implements Pagination {
    private int total;
    private long time;
    private ArrayList<Topic> topics;
    
    public static final TopicPagination create(JSONObject jsonObj) {
        TopicPagination pagination = new TopicPagination();
        pagination.parse(jsonObj);
        return pagination;
    }

    @Override
    public void parse(JSONObject jsonObj) {
        total = jsonObj.optInt("total");
        // time is read with optInt and widened to the long field; a missing key gives 0.
        time = jsonObj.optInt("time");
        JSONArray topicArray = jsonObj.optJSONArray("topics");
        int len = (topicArray == null ? 0 : topicArray.length());
        topics = new ArrayList<Topic>();
        for(int i=0; i<len; i++){
            Topic topic = Topic.fromJson(topicArray.optJSONObject(i));
            topics.add(topic);
        }
    }

    @Override
    public JSONObject getRawJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("total", total);
            jsonObj.put("time", time);
            JSONArray topicArray = new JSONArray();
            // A null list is written as an empty array, so the topics key is present even when
            // there are no topics.
            int len = (topics == null ? 0 : topics.size());
            for(int i=0; i<len; ++i){
                topicArray.put(topics.get(i).toJson());
            }
            jsonObj.put("topics", topicArray);
        } catch (JSONException e) {
            KTLog.e("YpTopicPagination", "toJson failed", e);
        }
        
        return jsonObj;
    }
    
    public int getTotal() {
        return total;
    }

    /**
     * Changes only total: getTotal, getTotalCount and the total key of getRawJson follow it, while
     * the topics list stays as parsed.
     */
    public void setTotal(int total) {
        this.total = total;
    }
    
    public ArrayList<Topic> getTopics() {
        return topics;
    }

    @Override
    public long getTime() {
        return getTimestamp();
    }

    @Override
    public int getCount() {
        return getTopics() == null ? 0 : getTopics().size();
    }

    @Override
    public int getTotalCount() {
        return total;
    }
    
    public long getTimestamp() {
        return time;
    }
}
