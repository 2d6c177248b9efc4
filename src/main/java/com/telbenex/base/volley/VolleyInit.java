/*
 * Lazily builds one shared Volley RequestQueue, with a disk cache under the app's cache folder,
 * and an ImageLoader backed by an in-memory LRU cache. getImageLoader calls init first, so callers
 * never need to initialise it themselves. init is synchronized and builds everything only once.
 */
package com.telbenex.base.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * The app's one Volley request queue and image loader, with a small in-memory bitmap cache.
 */
public class VolleyInit {
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    public static synchronized void init(Context ctx) {
        // A non-null queue means the loader was built as well, because both are assigned in the
        // same synchronized call.
        if (requestQueue != null) {
            return;
        }
        File cacheDir = new File(ctx.getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        requestQueue.start();
        // sizeOf returns each bitmap's byte count, so the limit is about 4 MB of pixels, e.g. four
        // 512x512 ARGB_8888 icons at 1 MB each.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static ImageLoader getImageLoader(Context ctx) {
        init(ctx);
        return imageLoader;
    }
}
