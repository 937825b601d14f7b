/*
 * Two-level in-memory bitmap cache keyed by string. put stores entries in a strongly held,
 * access-ordered map. When that map fills, its least recently used entry is demoted into a second
 * access-ordered map of soft references, which the garbage collector may clear and which drops its
 * oldest entry once it passes its own capacity. getInfo checks the strong map, then the soft one,
 * and put and getInfo share the strong map's lock. clear empties and nulls both maps, so it must
 * be the last call.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class BitmapCache {
  private HashMap<String, BitmapInfo> hardCache;
  private LinkedHashMap<String, SoftReference<BitmapInfo>> softCache;
  
  class BitmapInfo{
      Bitmap bitmap;
      byte source;
      short width, height;
      
      BitmapInfo(Bitmap data, byte from, short width, short height){
          bitmap = data;
          source = from;
          this.width = width;
          this.height = height;
      }
  }
  
  public BitmapInfo createInfo(Bitmap data, byte from, short w, short h){
      return new BitmapInfo(data, from, w, h);
  }
  
  private int hardCapacity = 16;  /* 硬缓存数量，即使内存不足也不可回收 */
  private int softCapacity = 16;  /* 软缓存数量，内存不足时可回收  */

  public BitmapCache( int hardCacheCapacity, int softCacheCapacity) {
      hardCapacity = hardCacheCapacity;
      softCapacity = softCacheCapacity;
      // Access order (true) makes iteration start at the least recently read or written key, which
      // is the one eviction takes; the initial size is half the capacity, e.g. 8 for 16.
      hardCache = new LinkedHashMap<String, BitmapInfo>(hardCapacity/2, 0.75f, true);
      softCache = new LinkedHashMap<String, SoftReference<BitmapInfo>>(softCapacity/2, 0.75f, true);
  }
  
  /**
   * 硬缓存已满时，将最早的条目移入软缓存；软缓存超出容量时丢弃其最早的条目
   */
  private void evictOverflow() {
    // This runs right after an insert, so with capacity 16 the 16th entry triggers one demotion
    // and the strong map settles back at 15.
    if (hardCache.size() >= hardCapacity) {
      Iterator<String> keys = hardCache.keySet().iterator();
      String key = keys.next();
      BitmapInfo img = hardCache.get(key);
      hardCache.remove(key);
      if ( null != img){
          softCache.put(key, new SoftReference<BitmapInfo>(img));
          
          if( softCache.size() > softCapacity){
              Iterator<String> softKeys = softCache.keySet().iterator();
              if (softKeys.hasNext()) {
                key = softKeys.next();
                softCache.remove(key);
              }
          }
      }
    }
  }

  /**
   * 获取缓存的bitmap，没有返回null
   *
   * @param key
   * @return
   */
  public BitmapInfo getInfo(String key) {
    // A strong hit is re-inserted, so it becomes the newest entry and the last to be demoted.
    synchronized (hardCache) {
      BitmapInfo info = hardCache.get(key);
      if (null != info ) {
        hardCache.remove(key);
        hardCache.put(key, info);
        return info;
      }

      // Soft hits are not promoted back to the hard cache. A cleared reference is removed so the
      // key reads as a miss. The soft cache is reordered on access, so it is read under the lock.
      SoftReference<BitmapInfo> infoReference = softCache.get(key);
      if (null != infoReference) {
        info = infoReference.get();
        if (null != info ) {
            return info;
        } else {
          softCache.remove(key);
        }
      }
    }

    return null;
  }

  public void put(String key, BitmapInfo info){
      if(null == info){
          return;
      }
      
      synchronized (hardCache) {
          hardCache.put(key, info);
          evictOverflow();
      }
  }
  
  /**
   * 析构
   */
  public void clear() {
    hardCache.clear();
    softCache.clear();
    hardCache = null;
    softCache = null;
  }
}
