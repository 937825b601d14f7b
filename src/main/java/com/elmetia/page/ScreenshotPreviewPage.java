/*
 * Shows a single image full screen, taken from decoded bytes or, failing that, from a URL loaded
 * through the large image cache. The image can be panned and zoomed, and a single tap or Back
 * closes the page. The constructor stores the source, bindViews picks the first source that is
 * present, and onBeforeDestroy drops every reference.
 */
package com.elmetia.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.res.AppResources.LayoutIds;
import com.elmetia.res.AppResources.ViewIds;
import com.elmetia.session.ImageCacheManager;
import com.elmetia.tools.AdapterIconLoader;
import com.elmetia.widget.YoMoveImage;

/**
 * Full-screen image preview that closes on a single tap or on Back.
 */
public class ScreenshotPreviewPage extends NavigablePage {
	private byte[] bitmapData;
	private String screenshotPath;
	private String url;

	public ScreenshotPreviewPage(boolean isSubPage, byte[] bitmapData, String url) {
		super(isSubPage);

		this.bitmapData = bitmapData;
		this.url = url;

		// Alpha 245 out of 255 gives an almost opaque black backdrop behind the image.
		getContentView().setBackgroundColor(Color.argb(245, 0, 0, 0));
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.imagePreview;
	}

	@Override
	protected void bindViews(View parentView) {
		YoMoveImage moveImage = (YoMoveImage) parentView.findViewById(ViewIds.previewImage);
		// Cleared before a source is chosen, so the view starts from no image until one is set or
		// loaded.
		moveImage.setImageBitmap(null);
		moveImage.setScaleListener(new YoMoveImage.ZoomListener() {
			@Override
			public void onSingleTap() {
				close();
			}

			@Override
			public void onScale(float scale) {

			}
		});
		Bitmap bitmap = null;
		if (bitmapData != null) {
			// Decodes the whole byte array, from offset 0 to its length.
			bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
			moveImage.setImageBitmap(bitmap);
		} else if (screenshotPath != null) {
			bitmap = BitmapUtil.optimizeBitmap(screenshotPath,
					1024, 1024);
			KTLog.d("LanvotecScreenshot", "Preview screenshot,size="  + bitmap.getWidth() + "x" + bitmap.getHeight() +"");
			moveImage.setImageBitmap(bitmap);
		} else if (url != null && url.length() > 0){
			AdapterIconLoader imageTool = new AdapterIconLoader(moveImage, ImageCacheManager.getInstance().getLargeImageCache());
			// The local url shadows the field: the field gives the address, and a 768 by 1024
			// thumbnail address built from it is what gets loaded into the view.
			String url = AdapterIconLoader.thumbnailUrl(this.url, 768, 1024);
			imageTool.load(url, moveImage);
		}
	}

	@Override
	protected void onInitData() {

	}

	@Override
	public void onDisplayChanged(boolean isDisplay) {
	}

	/** Back closes the preview, as on other sub pages, though it has no title bar. */
	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	protected void onBeforeDestroy() {
		bitmapData = null;
		screenshotPath = null;
		url = null;
	}

	@Override
	public int[] getClickableViewIds() {

		return null;
	}
}
