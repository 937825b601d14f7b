/*
 * Stores bitmaps as PNG files named by BitmapUtil.generateKey(url) plus ".cache" in a directory
 * under external storage, and keeps the keys in the in-memory list cachedImageNames. setBaseDir,
 * also run once at class load, rebuilds that list from a directory listing. Writes trim the oldest
 * files once the list reaches the cap. Reads check that the file still exists and drop keys whose
 * files are gone.
 */
package com.lanvotec.imagecache;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Caches bitmaps as PNG files on external storage. The loader threads share the index, so the
 * methods that touch it hold the class lock.
 * 
 */
public class ImageCache {

	/**
	 * Once the index holds this many keys, the next write calls trimCache first.
	 */
	private final static int maxCachedImages = 2000;
	/**
	 * Keys without the ".cache" suffix; null until loadCacheIndex first runs.
	 */
	private static ArrayList<String> cachedImageNames;
	private static String baseDir;
	private static String imageCacheDir;

	static {
		// Runs at class load, so the index is built before any other static method can use it.
		setBaseDir("elmetia/images");
	}
	
	/**
	 * Adds a leading and a trailing slash if missing, e.g. "elmetia/images" becomes
	 * "/elmetia/images/" and the cache dir becomes "/elmetia/images/image_cache/". The index is then
	 * rebuilt.
	 */
	public static final void setBaseDir(String dir) {
		if(!dir.startsWith("/")) {
			dir = "/" + dir;
		}
		if(!dir.endsWith("/")) {
			dir = dir + "/";
		}
		baseDir = dir;
		
		imageCacheDir = baseDir + "image_cache/";
		
		// loadCacheIndex replaces the whole list, so keys added under the previous directory are
		// dropped.
		loadCacheIndex();
	}

	private static final synchronized void loadCacheIndex() {
		if (baseDir == null) {
			return;
		}
		// Index cached images
		cachedImageNames = new ArrayList<String>();

		// Holds a state string, not a path; any state other than MEDIA_MOUNTED leaves the index
		// empty.
		String sdRoot = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(sdRoot)) {

			String sdCacheDir = Environment.getExternalStorageDirectory() + imageCacheDir;
			File fDir = new File(sdCacheDir);
			if (!fDir.exists()) {
				// Only an existing directory is listed; a newly created one has nothing to index.
				boolean createDir = fDir.mkdirs();
				if(createDir) {
					// keep the system gallery from indexing the cached images
					try{			
						OutputStream fout = new FileOutputStream(new File(fDir, ".nomedia"));
						fout.close();
					}catch(Exception e){
					}
				}
			} else {
				File[] images = fDir.listFiles();
				// null when the folder can't be listed (no read permission): the index stays empty
				for (int i = 0, len = images == null ? 0 : images.length; i < len; i++) {
					String name = images[i].getName();
					if (name.endsWith(".cache")) {
						// For example "abc.cache" is indexed as "abc"; files without the suffix,
						// such as ".nomedia", are skipped.
						cachedImageNames.add(name.substring(0, name.length() - ".cache".length()));
					}
				}
			}
		}
	}

	public static final void cacheImage(final String url, final Bitmap bitmap, boolean asynch) {
		if (asynch) {
			// One new thread per call, and the method returns at once; the write still takes the
			// class lock, so concurrent writes run one after another.
			new Thread() {
				public void run() {
					cacheImage(url, bitmap);
				};
			}.start();
		} else {
			cacheImage(url, bitmap);
		}
	}
	/**
	 * Not synchronized itself; it is called only from the synchronized cacheImage, which already
	 * holds the class lock.
	 */
	private static void trimCache() {
		// sort images by last modified, oldest first
		Collections.sort(cachedImageNames, new Comparator() {
			public int compareByModified(String o1, String o2) {
				
				File f1 = new File(cacheFilePath(o1));
				File f2 = new File(cacheFilePath(o2));
				// Entries whose files are gone sort first, as the oldest.
				if(f1.exists() && f2.exists()) {
					long delta = f1.lastModified() - f2.lastModified();
					return delta < 0 ? -1 : (delta > 0 ? 1 : 0);
				}
				// For example, if f1 is missing and f2 exists, this returns -1, so f1 sorts first.
				return f1.exists() ? 1 : (f2.exists() ? -1 : 0);
			}
			@Override
			public int compare(Object object1, Object object2) {
				return compareByModified((String) object1, (String) object2);
			}
		});
		// At the cap, 2000 - 2000 = 0, so 200 entries are deleted and 1800 remain; the floor of
		// 200 keeps the next writes from trimming again straight away.
		int imagesToDelete = Math.max(200, cachedImageNames.size() - maxCachedImages);
		for (int i = 0; i < imagesToDelete; i++) {
			// Always index 0, because the list is sorted oldest first and its head is removed on
			// each pass.
			File f = new File(cacheFilePath(cachedImageNames.get(0)));
			if(f.exists()) {
				f.delete();
			}
			cachedImageNames.remove(0);
		}
	}

	private static final synchronized void cacheImage(final String url, final Bitmap bitmap) {
		if (baseDir == null) {
			return;
		}
		try {
			// The trim runs before the duplicate check, so it can happen even when this url is
			// already cached.
			if (cachedImageNames.size() >= maxCachedImages) {
				trimCache();
			}

			KTLog.v("KTImageCache", "cacheImage,url->" + url);
			String name = BitmapUtil.generateKey(url);
			KTLog.v("KTImageCache", "cacheImage,fileName->" + name);
			
			if (cachedImageNames.contains(name)) {
				return;
			}
			// The key is added before the file is written; if the write then throws, the key stays
			// until a read finds no file and removes it.
			cachedImageNames.add(name);
			
			// Save to external directory
			String dir = Environment.getExternalStorageDirectory() + imageCacheDir;
			File fDir = new File(dir);
			if (!fDir.exists()) {
				fDir.mkdirs();
			}
			String file = fDir + "/" + name + ".cache";

			FileOutputStream fos = new FileOutputStream(file);

			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();

		} catch (Exception e) {
		}
	}
	/**
	 * Builds the same path that cacheImage writes to, and is shared by trimCache and
	 * loadCachedImage.
	 */
	private static final String cacheFilePath(String key) {
		return Environment.getExternalStorageDirectory() + imageCacheDir + "/" + key + ".cache";
	}

	public static final synchronized Bitmap loadCachedImage(final String url, int w, int h) {

		KTLog.v("KTImageCache", "loadCachedImage,url->" + url + ",maxW->" + w + ",maxH->" + h);
		
		if (baseDir == null) {
			return null;
		}
		String file = BitmapUtil.generateKey(url);
		KTLog.v("KTImageCache", "loadCachedImage,fileName->" + file);

		String sdRoot = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdRoot)) {
			return null;
		}

		// Load the file
		try {
			File f = new File(cacheFilePath(file));
			if (!f.exists()) {
				// Drops a stale key whose file has been deleted outside this class.
				cachedImageNames.remove(file);
				return null;
			}
			// Re-indexes a file that exists on disk but is missing from the list.
			if (!cachedImageNames.contains(file)) {
				cachedImageNames.add(file);
			}
			return BitmapUtil.optimizeBitmap(f.toString(), w, h);
		} catch (Exception e) {
		}
		return null;
	}

	public static final synchronized String getCachedImagePath(final String url) {

		String key = BitmapUtil.generateKey(url);
		// Every miss returns "" rather than null, including when the index has not been built yet.
		if (baseDir == null || cachedImageNames == null || !cachedImageNames.contains(key)) {
			return "";
		}
		String sdRoot = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdRoot)) {
			return "";
		}

		try {
			File f = new File(Environment.getExternalStorageDirectory() + imageCacheDir + "/" + key + ".cache");
			if (!f.exists()) {
				cachedImageNames.remove(key);
				return "";
			}
			return f.toString();
		} catch (Exception e) {
		}
		return "";
	}

}
