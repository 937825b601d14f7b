/*
 * A static slot shared by the page that asks and by GetPhotoActivity.
 */
package com.elmetia.activity;

/**
 * Where a page leaves the callback for the photo it asks GetPhotoActivity for. The picker calls it
 * once and clears it.
 */
public class PhotoResultHolder {
	public static BitmapCallback callback;
}
