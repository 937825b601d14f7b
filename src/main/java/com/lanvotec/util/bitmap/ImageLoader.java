/*
 * Loads bitmaps off the UI thread and hands results back through a shared Handler. load calls
 * listener.onStart on the caller's thread and queues a LoadTask on a static pool. The task runs
 * loadBitmap, which tries the memory BitmapCache, then a file under external storage, then
 * ImageCache, then the network. It posts the result, and handleMessage calls onLoaded, or onFailed
 * for a null bitmap. shutdown stops further submissions and clears the cache.
 */
package com.lanvotec.util.bitmap;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.lanvotec.imagecache.ImageCache;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    
    private static ExecutorService executor;
    
    @SuppressLint("NewApi")
    private static ExecutorService getExecutor(){
        // Core 1, max 2, queue 200: the pool adds its second thread only once 200 tasks wait, and
        // beyond that execute throws. submitTask swallows that exception, so such a request gets
        // onStart but no later callback.
        if( null == executor){
            executor = new ThreadPoolExecutor(1, 2, 10,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(200));
            
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
                ((ThreadPoolExecutor)executor).allowCoreThreadTimeOut(true);
            } 
            ((ThreadPoolExecutor)executor).setThreadFactory(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "ElmeTia-Image-Load");
                }
            });
        }
        return executor;
    }

    private int maxWidth, maxHeight; 
    public void setMaxSize(int maxw, int maxh){
    	maxWidth = maxw;
    	maxHeight = maxh;
    }
    
    public ImageLoader() {
        // The no-argument Handler binds to the Looper of the thread that builds the first
        // ImageLoader, so that construction belongs on the UI thread. Every later instance reuses
        // this static handler, and all callbacks run on that thread.
        if(handler == null){
            handler = new Handler(){
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (null != msg.obj) {
                        ResultMessage msgObj = (ResultMessage)msg.obj;
                        if (null != msgObj.listener && null != msgObj.bitmap) {
                            msgObj.listener.onLoaded(msgObj.bitmap);
                        } else if (null != msgObj.listener) {
                            msgObj.listener.onFailed();
                        }
                    }
                };
            };
        }
    }
    
    private ImageCallback callback;
    
    private static Handler handler;
    
    /**
     * Runs on a pool thread. Each hit is stored in the cache under generateKey(url), the same key
     * getCachedBitmap reads, with a source tag: 4 for an external-storage file, 2 for ImageCache,
     * 3 for the network. The callback runs after caching, so the cache keeps the raw bitmap, and a
     * memory hit is returned without the callback.
     */
    private Bitmap loadBitmap(String url, int width, int height) {
        Bitmap img = getCachedBitmap(url);
        if ( null != img ) {
            return img;
        }
        
        String key = BitmapUtil.generateKey(url);
        
        // A path under external storage that fails to decode falls through to ImageCache and then
        // the network.
        if(url.startsWith(Environment.getExternalStorageDirectory().toString())){
            img = BitmapUtil.optimizeBitmap(url, width, height);
            if( null != img){
                if( null != cache ){
                    // Width and height are cast to short, so values over 32767 wrap; e.g. 40000
                    // becomes -25536.
                    BitmapCache.BitmapInfo bitmapInfo = cache.createInfo(img, (byte) 4, (short)width, (short)height);
                    cache.put(key, bitmapInfo);
                }
                
                if(null != callback){
                    img = callback.onImageLoaded(url, img);
                }
                return img;
            }
        }
        
        img = ImageCache.loadCachedImage(url, width, height);
        if(img != null){
            if(null != cache ){
                BitmapCache.BitmapInfo bitmapInfo = cache.createInfo(img, (byte) 2, (short)width, (short)height);
                cache.put(key, bitmapInfo);
            }
            
            if(null != callback){
                img = callback.onImageLoaded(url, img);
            }
            return img;
        }
        
        // With network loading off, a miss in every local source returns null and the listener
        // gets onFailed.
        if(true == this.loadFromNetwork){
	        img = BitmapUtil.getBitmapFromUrl(url);
	        if(img != null){
	        	if(null != cache ){
	        		BitmapCache.BitmapInfo bitmapInfo = cache.createInfo(img, (byte) 3, (short)width, (short)height);
	        		cache.put(key, bitmapInfo);
	        	}
	        	ImageCache.cacheImage(url, img, true);
	        	
	        	if(null != callback){
	                img = callback.onImageLoaded(url, img);
	            }
	        	return img;
	        }
        }

        return null;

    }


    public Bitmap getCachedBitmap(String url) {
        String key = BitmapUtil.generateKey(url);
        if (cache != null) {
            BitmapCache.BitmapInfo bitmapInfo = cache.getInfo(key);
            if (bitmapInfo != null ) {
                return bitmapInfo.bitmap;
            }
        }

        return null;
    }
    
    /**
     * After shutdown, submitTask drops new requests, though load still calls onStart. Tasks
     * already queued still run, but with the cache nulled they skip the memory cache.
     */
    public synchronized void shutdown(){
        stopped = true;
        this.notifyAll();
        if(cache != null){
            cache.clear();
            cache = null;
        }
    }
    
    private boolean stopped;
    
    private synchronized void submitTask(String url, int width, int height, BitmapLoadListener listener){
        if(stopped == false){
            try {
                getExecutor().execute(new LoadTask(url, width, height, listener));
            } catch (Exception e) {
            }
        }
    }
    
    private BitmapCache cache;
    
    public static interface ImageCallback{
        public Bitmap onImageLoaded(String url, Bitmap rawBitmap);
    }
    
    public void setCache(BitmapCache bitmapHolder){
        cache = bitmapHolder;
    }
    
    private class ResultMessage{
        private Bitmap bitmap;
        private BitmapLoadListener listener; 
    }

    class LoadTask implements Runnable {
        private String url;
        private BitmapLoadListener listener;
        private int width, height;
       
        public LoadTask(String url, int width, int height, BitmapLoadListener listener) {
            this.url = url;
            this.listener = listener;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            Bitmap img = null;
            // A null or blank url skips loading and posts a null bitmap, which handleMessage turns
            // into onFailed.
            if (this.url != null && this.url.trim().length() != 0) {
                img = loadBitmap(url, width, height);
            }
            
            ResultMessage msgObj = new ResultMessage();
            msgObj.bitmap = img;
            msgObj.listener = listener;
            
            Message msg = new Message();
            msg.obj = msgObj;
            handler.sendMessage(msg);
        }
    }
    
    private boolean loadFromNetwork = true;
    
    public void setLoadFromNetwork(boolean isLoadFromNetWork){
        loadFromNetwork = isLoadFromNetWork;
    }
    
    /**
     * 加载一张网络图片
     * @param url 图片地址
     * @param width 最大宽度
     * @param height 最大高度
     * @param listener 通过 listener.onLoaded(image)返回
     */
    public void load(String url, int width, int height, BitmapLoadListener listener){
        if(listener != null) listener.onStart();
        submitTask(url, width, height, listener);
    }
    
    /**
     * 加载一张网络图片
     * @param url  图片地址
     * @param listener 通过 listener.onLoaded(image)返回
     */
    public void load(String url, BitmapLoadListener listener){
    	// Uses the sizes from setMaxSize; both are 0 until it is called.
    	load(url, maxWidth, maxHeight, listener);
    }
}
