/*
 * Carries only the name that NotificationCenter uses to choose which observers hear it.
 */
package com.lanvotec.notification;

/**
 * A named notice posted through NotificationCenter.
 */
public class Notification {

	public String name;

	public Notification(String name) {
		this.name = name;
	}
}
