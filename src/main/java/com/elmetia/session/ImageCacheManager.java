/*
 * Lazily builds three image loaders for thumbnail, middle and large images, each with its own
 * BitmapCache and a larger maximum size: 180, 480 and 1280 pixels square. The loaders are static
 * fields, so every caller shares them. reset shuts each loader down and nulls it together with the
 * singleton, and the next getter call builds a fresh loader.
 */
package com.elmetia.session;

import android.content.Context;

import com.lanvotec.util.bitmap.BitmapCache;
import com.elmetia.network.Lifecycle;
import com.elmetia.core.ElmeTiaManager;
import com.elmetia.res.AppResources;
import com.elmetia.tools.WifiImageLoader;

public class ImageCacheManager implements Lifecycle {

    private static ImageCacheManager instance;
    private static WifiImageLoader thumbnailCache;
    private static WifiImageLoader middleImageCache;
    private static WifiImageLoader largeImageCache;

    private ImageCacheManager() {
    }

    public static ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    public static WifiImageLoader getThumbnailCache() {
        if (thumbnailCache == null) {
            thumbnailCache = new WifiImageLoader();
            // The loader is built, given its cache and size limit, and only then returned, so
            // callers always get a configured loader.
            thumbnailCache.setCache(new BitmapCache(20, 10));
            thumbnailCache.setMaxSize(180, 180);
        }
        return thumbnailCache;
    }

    public static WifiImageLoader getMiddleImageCache() {
        if (middleImageCache == null) {
            middleImageCache = new WifiImageLoader();
            middleImageCache.setCache(new BitmapCache(3, 6));
            // Needs ElmeTiaManager's context to be set before the first call, since resources are
            // read through it.
            Context mContext = ElmeTiaManager.getContext();
            int maxHeightInPanel = mContext.getResources().getDimensionPixelSize(AppResources.DimenIds.middle_image_max_height);
            //设置我们要加载图片的最大宽度和高度。
            middleImageCache.setMaxSize(480, 480);
        }
        return middleImageCache;
    }

    public static WifiImageLoader getLargeImageCache() {
        if (largeImageCache == null) {
            largeImageCache = new WifiImageLoader();
            largeImageCache.setCache(new BitmapCache(1, 2));
            Context mContext = ElmeTiaManager.getContext();
            int maxHeightInPanel = mContext.getResources().getDimensionPixelSize(AppResources.DimenIds.large_image_max_height);
            //设置我们要加载图片的最大宽度和高度。
            largeImageCache.setMaxSize(1280, 1280);
        }
        return largeImageCache;
    }

    /**
     * Any loader not yet built is skipped. Because the loaders are static, resetting through any
     * instance clears the shared ones.
     */
    public void reset() {
        if (thumbnailCache != null) {
            thumbnailCache.shutdown();
            thumbnailCache = null;
        }
        if (middleImageCache != null) {
            middleImageCache.shutdown();
            middleImageCache = null;
        }
        if (largeImageCache != null) {
            largeImageCache.shutdown();
            largeImageCache = null;
        }
        // Nulling the singleton makes the next getInstance return a new manager.
        instance = null;
    }

    public static void releaseAll() {
        // getInstance creates a manager if there is none; reset then nulls it again.
        ImageCacheManager.getInstance().reset();
    }
}
