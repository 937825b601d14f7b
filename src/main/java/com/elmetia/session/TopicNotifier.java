/*
 * Singleton notifier that sends topic changes to TopicListener observers as a type code with its
 * data. Each change gets a fresh event, which pending pages read later.
 */
package com.elmetia.session;

import com.elmetia.network.Lifecycle;
import com.elmetia.model.Topic;

public class TopicNotifier extends ChangeNotifier implements Lifecycle {
	private static TopicNotifier instance;
	private TopicNotifier() {
	}
	public static TopicNotifier getInstance() {
		if (instance == null) {
			instance = new TopicNotifier();
		}
		return instance;
	}
	/**
	 * 获取话题被改变时传递过来的数据
	 */
	public interface TopicListener {

		boolean onTopicChanged(int type, Object data);
	}

	@Override
	protected Class getObservedClass() {
		return TopicListener.class;
	}

	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		TopicListener obj = (TopicListener) listener;
		// The listener gets the event's type and payload directly, without the event object.
		obj.onTopicChanged(changes.type, changes.data);
	}

	private void notifyTopicChange(int action, Object object){
		// A new event per change keeps each change's type and data apart from the shared instance.
		ChangeEvent changes = new ChangeEvent();
		changes.type = action;
		changes.data = object;
		super.notifyChangesForAll(changes);
	}
	/**
	 * 通知话题ID变化的数据
	 * @param topicId
	 */
	public void notifyTopicIdChanged(String topicId){
		// Type 2 carries the topic id string, while 3 and 4 below carry a Topic object.
		notifyTopicChange(2,topicId);
	}

	/**
	 * 通知添加话题的数据
	 * @param topic
	 */
	public void notifyTopicAdded(Topic topic){
		notifyTopicChange(3,topic);
	}

	/**
	 * 通知修改话题的数据
	 * @param topic
	 */
	public void notifyTopicUpdated(Topic topic){
		notifyTopicChange(4,topic);
	}

	public void reset() {
		// Only the singleton reference is cleared; registered observers stay with the old
		// instance.
		instance = null;
	}


}
