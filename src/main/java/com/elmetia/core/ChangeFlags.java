/*
 * Holds three mutable "something new" flags. UserStatusPuller sets them to true as counts arrive
 * and hands this same object to StatusNotifier, and hasChanges is true when any one flag is.
 */
package com.elmetia.core;

public class ChangeFlags {
	private boolean topicChanged = false;
	private boolean imageChanged = false;
	/**
	 * Defaults to false like the two flags initialised explicitly above.
	 */
	private boolean likeChanged;
	
	public ChangeFlags() {
		
	}
	
	public boolean isTopicChanged() {
		return topicChanged;
	}

	public void setTopicChanged(boolean isNewTopic) {
		this.topicChanged = isNewTopic;
	}

	public boolean isImageChanged() {
		return imageChanged;
	}

	public void setImageChanged(boolean isNewImage) {
		this.imageChanged = isNewImage;
	}
	
	public boolean isLikeChanged() {
		return likeChanged;
	}

	public void setLikeChanged(boolean isNewLike) {
		this.likeChanged = isNewLike;
	}

	public boolean hasChanges() {
		return topicChanged || imageChanged || likeChanged;
	}
}
