package com.tortarex.memopro;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the thumbnails, keyed by the image file path. It takes 1/8 of the memory the
 * VM may use, counted in kilobytes of bitmap data. LruCache is synchronized, so the worker tasks
 * may add to it from their own threads.
 */
public class ImageCacheHelper {
    private LruCache<String, Bitmap> mMemoryCache;

    public ImageCacheHelper() {
        // Both sides are in kilobytes, here and in sizeOf. Example: a 64 MB heap gives 65536 KB,
        // so the cache holds 8192 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A bitmap under 1 KB counts as 0 against the budget.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /* drops every cached bitmap; evicted bitmaps are not recycled, a view may still show them */
    public void refreshCache() {
        mMemoryCache.evictAll();
    }

    /**
     * Returns null when the path is not cached.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }
        return mMemoryCache.get(key);
    }

    /**
     * A null bitmap (the file could not be decoded) is not cached, nor is a path already cached.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        // Keeps the first bitmap for a path; the get also marks that entry as recently used.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }
}
