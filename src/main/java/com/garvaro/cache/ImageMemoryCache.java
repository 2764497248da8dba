/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by string, dropping the least recently
 * used ones once the size budget is exceeded.
 */
package com.garvaro.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageMemoryCache {

    private static ImageMemoryCache ourInstance = new ImageMemoryCache();

    public static ImageMemoryCache getInstance() {
        return ourInstance;
    }

    private ImageMemoryCache() {
    }

    /**
     * Budget of 4194304, with sizeOf counting 4 bytes per pixel, so one 1000x1000 bitmap
     * (4,000,000) nearly fills it.
     */
    private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getWidth() * bitmap.getHeight() * 4;
        }
    };


    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        synchronized (mMemoryCache) {
            // An existing entry is never replaced and a null key is skipped; the lock keeps the
            // check and the put together among concurrent adders.
            if (key != null && getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
}
