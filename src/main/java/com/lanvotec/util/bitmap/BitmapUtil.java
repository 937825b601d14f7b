/*
 * Static image helpers: cache keys from Md5Util, size-bounded decoding from a file or bytes, plain
 * downloads, JPEG encoding, and rounded or circular crops. Decoding and downloading return null
 * instead of throwing. The shape and encode helpers expect a non-null bitmap.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lanvotec.util.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {

	/**
	 * The key an image is cached under, in memory and as a file name.
	 */
	public static String generateKey(String url) {
		// A null url gives a null key.
		return Md5Util.md5(url);
	}

	/**
	 * Decodes a file no larger than maxW x maxH (a size of 0 or less sets no bound); null on failure.
	 */
	public static Bitmap optimizeBitmap(String path, int maxW, int maxH) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only fills outWidth and outHeight, without allocating pixels, so the
			// sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = sampleSize(options, maxW, maxH);
			// This must be reset, or the second decode would again return only bounds and no
			// bitmap.
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			return null;
		}
	}

	public static Bitmap optimizeBitmap(byte[] data, int maxW, int maxH) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A null array throws at data.length and is caught below, giving null.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = sampleSize(options, maxW, maxH);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Throwable e) {
			return null;
		}
	}

	private static int sampleSize(BitmapFactory.Options options, int maxW, int maxH) {
		int size = 1;
		// Doubles until both sides fit, using integer division. A 4000x3000 image with a 1000x1000
		// bound tries 1 (4000) and 2 (2000), then stops at 4 (1000 and 750).
		while ((maxW > 0 && options.outWidth / size > maxW) || (maxH > 0 && options.outHeight / size > maxH)) {
			size *= 2;
		}
		return size;
	}

	/**
	 * Downloads and decodes an image; null on failure. Runs on a worker thread.
	 */
	public static Bitmap getBitmapFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each give up after 15 seconds, which ends in null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				// Runs on success and on failure alike.
				conn.disconnect();
			}
		}
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap) {
		// Uses full quality, 100 on the 0 to 100 scale.
		return bitmapToJpeg(bitmap, 100);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle drawn before it is opaque, so
		// the order of the two draws matters.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Crops the bitmap to a circle and rings it with a border of the given width and colour.
	 */
	public static Bitmap createCircleBitmapWithBorder(Bitmap bitmap, int borderPx, int color) {
		// The output is a square with the shorter side. A 300x200 bitmap gives size 200 with left
		// 50 and top 0, a centred crop.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float r = size / 2f;
		// The mask is inset by borderPx so the ring drawn later covers the edge. With size 200 and
		// border 4, r is 100, the mask radius is 96, and the stroke centred at 98 spans 96 to 100.
		canvas.drawCircle(r, r, r - borderPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(borderPx);
		border.setColor(color);
		canvas.drawCircle(r, r, r - borderPx / 2f, border);
		return output;
	}
}
