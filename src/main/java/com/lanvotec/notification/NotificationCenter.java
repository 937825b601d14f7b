/*
 * Maps each notification name to its own Observable channel, which addObserver or post creates on
 * first use under the class lock. Observers registered under a name hear every later post of that
 * name, and a post to an unobserved name just creates an empty channel.
 */
package com.lanvotec.notification;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Hands each posted Notification to the observers added under its name, on the poster's thread.
 */
public class NotificationCenter {

	private static final HashMap<String, Channel> channels = new HashMap<String, Channel>();

	private static class Channel extends Observable {
		void post(Notification notification) {
			// Observable.notifyObservers does nothing unless the changed flag is set, so the flag
			// is raised before every post.
			setChanged();
			notifyObservers(notification);
		}
	}

	private static synchronized Channel channel(String name) {
		Channel channel = channels.get(name);
		if (channel == null) {
			channel = new Channel();
			channels.put(name, channel);
		}
		return channel;
	}

	public static void addObserver(Observer observer, String name) {
		channel(name).addObserver(observer);
	}

	public static void post(Notification notification) {
		channel(notification.name).post(notification);
	}
}
