package com.welvazo.baseilertu.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Process-wide memory cache of bitmaps, keyed by strings such as "default_user" or "u_42". It is
 * used from background threads too; LruCache is thread-safe. Null keys and bitmaps are ignored.
 */
public class CacheUtils {

    // An eighth of the heap, counted in kilobytes.
    private static final int CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    public static Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }
        return memoryCache.get(key);
    }

    /**
     * Returns the cached bitmap, or else decodes the drawable, caches it under key and returns it.
     */
    public static Bitmap getBitmapFromMemCache(String key, Context context, int drawableResId) {
        Bitmap bitmap = getBitmapFromMemCache(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
            addBitmapToMemoryCache(key, bitmap);
        }
        return bitmap;
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        memoryCache.put(key, bitmap);
    }

    public static void removeBitmapFromMemCache(String key) {
        if (key == null) {
            return;
        }
        memoryCache.remove(key);
    }
}
