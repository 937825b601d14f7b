/*
 * Static helpers for the community screens, covering text length, action throttling, time
 * formatting, app meta-data, preferences and toasts, plus a two-step screenshot pipeline. In that
 * pipeline, saveScreenshot runs on the GL thread where one exists and writes either raw RGBA
 * pixels from the native reader or a JPEG drawn from the decor view. generateScreenshotJpeg later
 * converts the raw file into that same JPEG, and deleteScreenshotFiles removes both files. The
 * only mutable static state is lastActionTime, used by isRapidRepeat.
 */
package com.elmetia.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvotec.util.DateFormatUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.core.CommunityManager;
import com.elmetia.page.NavigablePage;
import com.elmetia.res.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Tools {
	/**
	 * Time of the last action accepted by isRapidRepeat, in milliseconds; it starts at 0 and is
	 * shared by every caller.
	 */
	private static long lastActionTime;

	@SuppressLint({ "NewApi", "NewApi" })
	public static int safeLength(String text) {
		int len = -1;
		if (text != null) {
			len = text.length();
		}
		return len;
	}

	// ////////////////////
	// Screenshot
	// ////////////////////

	private static GLSurfaceView findGLSurfaceView(View parentView) {
		if (parentView == null) {
			return null;
		}

		if (GLSurfaceView.class.isAssignableFrom(parentView.getClass())) {
			return (GLSurfaceView) parentView;
		}

		if (ViewGroup.class.isAssignableFrom(parentView.getClass())) {
			ViewGroup vg = (ViewGroup) parentView;
			int cnt = vg.getChildCount();
			for (int i = 0; i < cnt; i++) {
				View v = vg.getChildAt(i);
				GLSurfaceView glView = findGLSurfaceView(v);
				if (glView != null) {
					return glView;
				}
			}
		}
		return null;
	}

	/**
	 * Run task in gl thread
	 * 
	 * @param activity
	 *            : activity need to render
	 * @param runnable
	 *            : the task need to run
	 */
	public static void runOnGLThread(Activity activity, Runnable runnable) {
		// Tries the cocos2d-x path by reflection: it calls the class's static getContext, then
		// calls runOnGLThread on the returned object. Any failure, including the class not being
		// present, is logged and falls through to the generic path.
		try {
			Class<?> c = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
			if (c != null) {
				Method methodGetContext = c.getMethod("getContext");
				if (methodGetContext != null) {
					Object obj = methodGetContext.invoke(null);
					if (obj != null) {
						Method methodRunOnGLThread = obj.getClass().getMethod("runOnGLThread", Runnable.class);
						if (methodRunOnGLThread != null) {
							KTLog.i("Tools", "doTaskInGLThread:cocos2dx");
							methodRunOnGLThread.invoke(obj, runnable);
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			KTLog.e("Tools", e.getMessage());
		}

		// Falls back to queuing the task on a GLSurfaceView in the window; without one, the task
		// runs at once on the calling thread.
		View root = activity.getWindow().getDecorView();
		final GLSurfaceView glView = findGLSurfaceView(root);
		if (glView != null) {
			KTLog.i("Tools", "doTaskInGLThread:GLSurfaceView");
			glView.queueEvent(runnable);
		} else {
			KTLog.i("Tools", "doTaskInGLThread:Non-GLThread");
			runnable.run();
		}
	}

	/**
	 * Capture current screenshot of GLSurfaceView
	 * 
	 * @param activity
	 *            : activity to render screenshot
	 * @return always null; the screenshot is saved to a file
	 */

	public static Bitmap captureScreenshot(final Activity activity) {
		View root = activity.getWindow().getDecorView();
		final GLSurfaceView glView = findGLSurfaceView(root);

		// The save is queued on the GL thread because saveScreenshot performs the native pixel
		// read; this method returns before the save happens.
		if (glView != null) {
			glView.queueEvent(new Runnable() {

				@Override
				public void run() {
					Tools.saveScreenshot(activity);
				}
			});
			return null;
		}
		// Without a GLSurfaceView nothing is saved here; CommunityManager.requestUpdate is called
		// instead.
		CommunityManager.getInstance().requestUpdate();
		return null;
	}

	public static void saveScreenshot(final Activity context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A non-null result is treated as the raw RGBA bytes of the whole screen, which is how
		// generateScreenshotJpeg later reads them.
		byte[] data = getGLScreenshot(dm.widthPixels, dm.heightPixels);
		if (data != null) {
			saveRawScreenshot(context, data);
		} else {
			// Fallback: draws the decor view's drawing cache and copies it into a new bitmap
			// before the cache is disabled. It then rotates the bitmap and writes a quality-60
			// JPEG under the same name that generateScreenshotJpeg checks first.
			View root = context.getWindow().getDecorView();
			root.setDrawingCacheEnabled(true);
			root.buildDrawingCache();
			Bitmap bitmap = Bitmap.createBitmap(root.getDrawingCache());
			bitmap = rotateBitmap(bitmap);
			root.setDrawingCacheEnabled(false);

			try {
				String filedir = "ElmeTia_screenshot.jpg";
				OutputStream stream = context.openFileOutput(filedir, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				stream.close();
			} catch (Exception e) {
				KTLog.e("Lanvotec Tools", "doScreenShotInGLThread failed", e);
			}
		}
	}

	static native byte[] getGLScreenshot(int width, int height);

	private static void saveRawScreenshot(final Context context, final byte[] data) {
		if (data == null)
			return;

		// Writes on a new thread, so callers cannot assume the raw file is complete when
		// saveScreenshot returns.
		new Thread() {
			@Override
			public void run() {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();

				try {
					OutputStream stream = context.openFileOutput("lanvotec_screenshot.raw",
							Context.MODE_PRIVATE);
					stream.write(data);
					stream.flush();
					stream.close();
					System.gc();
				} catch (Exception e) {
					KTLog.e("Lanvotec Tools", "convertAndSaveScreenshot failed", e);
				}
			}
		}.start();
	}

	public static boolean generateScreenshotJpeg(Context context) {
		// An existing JPEG counts as success and is not regenerated, even if a raw file is also
		// present.
		File f = new File(context.getFilesDir() + "/" + "ElmeTia_screenshot.jpg");
		if (f.exists()) {
			return true;
		}

		f = new File(context.getFilesDir() + "/" + "lanvotec_screenshot.raw");
		// With neither file present there is nothing to convert, so the method logs a warning and
		// returns false.
		if (!f.exists()) {
			KTLog.w("LanvotecScreenshot", "Generate JPEG file failed!");
			return false;
		}

		boolean res = false;

		try {
			InputStream is = new FileInputStream(f);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();

			// Buffers are sized from the current display metrics, which must match those used at
			// capture: a 720 by 1280 screen needs 3,686,400 bytes.
			int[] colors = new int[dm.widthPixels * dm.heightPixels];
			byte[] pixels = new byte[dm.widthPixels * dm.heightPixels * 4];

			is.read(pixels);
			is.close();
			// Raw GL pixels are RGBA and bottom-up; flip rows and convert to ARGB
			for (int i = 0; i < dm.heightPixels; i++) {
				for (int j = 0; j < dm.widthPixels; j++) {
					int destIndex = i * dm.widthPixels + j;
					// The source row is counted from the bottom: with width 720 and height 1280,
					// destination row 0, column 0 reads byte offset (1279 * 720) * 4 = 3,683,520.
					int srcIndex = ((dm.heightPixels - i - 1) * dm.widthPixels + j) * 4;
					colors[destIndex] |= (pixels[srcIndex] & 0xFF) << 16;
					colors[destIndex] |= (pixels[srcIndex + 1] & 0xFF) << 8;
					colors[destIndex] |= pixels[srcIndex + 2] & 0xFF;
					colors[destIndex] |= (pixels[srcIndex + 3] & 0xFF) << 24;
				}
			}

			// Drops the byte array reference before the bitmap is allocated, so the array can be
			// collected.
			pixels = null;

			Bitmap bitmap = Bitmap.createBitmap(colors, dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
			bitmap = rotateBitmap(bitmap);
			OutputStream stream = context.openFileOutput("ElmeTia_screenshot.jpg", Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
			stream.close();
			// Success is set only after the JPEG stream closes; any exception leaves the result
			// false.
			res = true;
		} catch (Exception e) {
			KTLog.w("LanvotecScreenshot", "Generate JPEG file failed!");
		}

		return res;
	}

	public static void deleteScreenshotFiles(Context context) {
		File f = new File(context.getFilesDir() + "/" + "ElmeTia_screenshot.jpg");
		if (f.exists()) {
			f.delete();
		}

		f = new File(context.getFilesDir() + "/" + "lanvotec_screenshot.raw");
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Only a positive rotation from CommunityManager is applied; a rotation of 0 or less returns
	 * the source bitmap itself.
	 */
	private static Bitmap rotateBitmap(Bitmap src) {
		float rotationValue = CommunityManager.getRotation();
		if (rotationValue > 0) {
			Matrix matrix = new Matrix();
			matrix.preRotate(rotationValue);
			Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			return bitmap;
		} else {
			return src;
		}
	}

	/**
	 * Formats a timestamp as relative time within the last day, otherwise as a date.
	 */

	public static String formatTimeAgo(Context context, long millsec) {
		long currentTime = System.currentTimeMillis();
		long span = currentTime - millsec;
		// Spans under one day that are not in the future are shown as relative time; future
		// timestamps fall through to the date branch.
		if (span < 24 * 60 * 60 * 1000 && span >= 0) {// period
			String s = "";
			// The comparisons are strict. A span of exactly one hour (3,600,000 ms) takes the
			// minutes branch and shows 60, while 3,700,000 ms shows 1 hour; spans up to 60,000 ms
			// show just now.
			if (span > 60 * 60 * 1000) {
				s = context.getString(AppResources.StringIds.hoursAgo);
				s = String.format(s, span / (60 * 60 * 1000));
			} else if (span > 60 * 1000) {
				s = context.getString(AppResources.StringIds.minutesAgo);
				s = String.format(s, span / (60 * 1000));
			} else {
				s = context.getString(AppResources.StringIds.justNow);
			}

			return s;
		}

		// Compares the current year with the timestamp's year by reusing one Calendar, then picks
		// the date-only format for the same year and the date-time format otherwise.
		Calendar c = Calendar.getInstance();
		int sysYear = c.get(Calendar.YEAR);

		c.setTime(new Date(millsec));
		int curYear = c.get(Calendar.YEAR);
		String fTime;

		Date date = new Date(millsec);
		if (sysYear == curYear) {
			fTime = DateFormatUtils.formatDate(context, date);
		} else {
			fTime = DateFormatUtils.formatDateTime(context, date);
		}

		return fTime;
	}

	/**
	 * Avoid performing actions rapidly consecutive.
	 */
	public static boolean isRapidRepeat() {
		long time = System.currentTimeMillis();
		long timeD = time - lastActionTime;
		// With the last accepted action at 1,000 ms, a call at 1,200 ms returns true without
		// updating lastActionTime, so taps keep being rejected until 300 ms after the last
		// accepted one. A gap of 0 or less, as when the clock goes back, is accepted.
		if (0L < timeD && timeD < 300L) {
			return true;
		}

		lastActionTime = time;

		return false;
	}

	/**
	 * Get the custom config for using external jump login.
	 * 
	 * @return the lock login type from the application meta-data, or an empty string
	 */
	public static String getLockLoginType() {
		// Needs a current activity from NavigablePage; a missing package is swallowed and the
		// empty default is kept.
		Activity mActivity = NavigablePage.getCurrentActivity();
		String channel = "";
		try {
			ApplicationInfo appi = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = appi.metaData;
			Object bundleString = bundle == null ? null : bundle.get("ELMETIA_LOCK_LOGINTYPE");

			if (bundleString != null) {
				channel = bundleString.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return channel;
	}
	
	/**
	 * get the length of the String
	 */
	public static  int getStringLength(String status){
		// Unlike safeLength, this throws NullPointerException when status is null.
		int len = status.length();
		return len;
	}

	public static final void putNonEmpty(HashMap<String, Object> map, String key, Object value) {
		// Skips the put when the map is null, the key is null or empty, or the value is null, so
		// an existing entry is never overwritten with null.
		if (map != null && !TextUtils.isEmpty(key) && value != null) {
			map.put(key, value);
		}
	}

	/**
	 * Get the cached friend request count.
	 */
	public static final int getFriendRequestNum(Context context) {
		SharedPreferences sp = Persistence.getPreferences(context);
		// Returns 0 when the count was never stored.
		return sp.getInt("kt_friendrequest_num", 0);
	}

	/**
	 * Cache the friend request count; negative values are stored as 0.
	 */
	public static final void setFriendRequestNum(Context context, int num) {
		if (num < 0) {
			num = 0;
		}
		SharedPreferences sp = Persistence.getPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("kt_friendrequest_num", num);
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		editor.commit();
	}
	
	public static void showToast(final Context context,final String message){
		// Posting through a Handler on the main looper lets this method be called from any thread;
		// the toast is shown when the main thread handles the message.
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message arg0) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		handler.sendEmptyMessage(0);
	}

}
