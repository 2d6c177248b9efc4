/*
 * Returns bitmaps for urls from an in-memory LRU cache. On a miss it queues a LoadRequest, which
 * downloads the image and stores it back through put before answering.
 */
package com.telbenex.launcher.theme.base.detail.loader;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.Pair;

import com.telbenex.launcher.cmbase.utils.TaskQueue;

/**
 * Loads bitmaps by url, keeping the last ones loaded. Called on the main thread; callbacks come
 * on the main thread with Pair(url, bitmap).
 */
public class ImageLoader {
    private static ImageLoader instance;

    /**
     * sizeOf is not overridden, so capacity counts entries: at most 64 bitmaps are kept, whatever
     * their size.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<>(64);

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void load(String url, LoadRequest.BitmapCallback callback) {
        Bitmap bitmap = bitmaps.get(url);
        if (bitmap != null) {
            // A hit answers synchronously, before load returns. A miss answers later, from the
            // queue.
            callback.onBitmapLoaded(null, new Pair<String, Bitmap>(url, bitmap));
        } else {
            TaskQueue.post(6, new LoadRequest(url, callback));
        }
    }

    /**
     * Package-private so that only LoadRequest fills the cache.
     */
    void put(String url, Bitmap bitmap) {
        bitmaps.put(url, bitmap);
    }
}
