/*
 * Parses three separate arrays from one JSON response (topics, topic images and games) into lists
 * that exist from construction, and keeps the input for getRawJson. create sets the source and
 * then calls parse. parse clears each list before filling it, so calling it again replaces the
 * earlier contents instead of adding to them. getCount, getTime and getTotalCount return 0, so
 * callers read the lists through their getters.
 */
package com.elmetia.response.parse;

import com.elmetia.model.GameItem;
import com.elmetia.model.TopicImage;
import com.elmetia.model.Topic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @hide
 */
public class TopicBundlePagination implements Pagination{

	/**
	 * The lists are created with the instance, so the getters return empty lists rather than null
	 * even before parse runs.
	 */
	private ArrayList<Topic> topics = new ArrayList<Topic>();
	private ArrayList<TopicImage> topicImages = new ArrayList<TopicImage>();
	private ArrayList<GameItem> games = new ArrayList<GameItem>();

	/**
	 * Kept per instance, so getRawJson returns the JSON that this instance was created from.
	 */
	private JSONObject source;
	
	public static final TopicBundlePagination create(JSONObject jsonObj){
	
		TopicBundlePagination model = new TopicBundlePagination();
		model.source = jsonObj;
		model.parse(jsonObj);

		return model;
	}
	
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public void parse(JSONObject jsonObj) {
		
		topics.clear();
	    JSONArray topicsArray = jsonObj.optJSONArray("topics");
	    // A missing key gives size 0, so that list stays empty while the other arrays are still
	    // read.
	    int size = (topicsArray == null) ? 0 : topicsArray.length();
	    for(int i=0; i<size; i++) {
	    	Topic topic = Topic.fromJson(topicsArray.optJSONObject(i));
	    	topics.add(topic);
	    }
	    
	    topicImages.clear();
	    JSONArray topicImagesArray = jsonObj.optJSONArray("topic_images");
	    size = (topicImagesArray == null) ? 0 : topicImagesArray.length();
	    for(int i=0; i<size; i++) {
	    	TopicImage topic = TopicImage.fromJson(topicImagesArray.optJSONObject(i));
	    	topicImages.add(topic);
	    }
	    
	    games.clear();
		JSONArray gameArray = jsonObj.optJSONArray("games");
		int len = gameArray == null ? 0 : gameArray.length();
		for (int i = 0; i < len; i++) {
			GameItem model = GameItem.fromJson(gameArray.optJSONObject(i));
			games.add(model);
		}
	}

	@Override
	public JSONObject getRawJson() {
		return source;
	}

	@Override
	public int getTotalCount() {
		return 0;
	}

	public ArrayList<Topic> getTopics() {
		return topics;
	}

	public ArrayList<TopicImage> getTopicImages() {
		return topicImages;
	}

	public ArrayList<GameItem> getGames() {
		return games;
	}
}
