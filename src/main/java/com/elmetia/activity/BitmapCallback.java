/*
 * Callback that receives an asynchronously loaded bitmap together with the URL it came from.
 */
package com.elmetia.activity;

import android.graphics.Bitmap;

/**
 * 异步获得图片后的回调接口
 */
public interface BitmapCallback{
	public void onLoaded(Bitmap bitmap, String url);
}
