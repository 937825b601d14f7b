/*
 * Gives a model a string id, which ItemAdapter.indexOfId compares with equals.
 */
package com.elmetia.core;

public interface Identifiable {
	public String getId();
}
