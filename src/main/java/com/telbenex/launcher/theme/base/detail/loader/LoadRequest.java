/*
 * Runnable that ImageLoader posts to a background queue. It opens an HTTP connection to the url
 * and decodes the response into a Bitmap, then posts back to queue 0. There, a decoded bitmap is
 * cached in ImageLoader and passed to onBitmapLoaded, and anything else goes to onBitmapFailed.
 */
package com.telbenex.launcher.theme.base.detail.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.telbenex.launcher.cmbase.utils.TaskQueue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image url on the background queue and hands Pair(url, bitmap) to its callback on
 * the main thread.
 */
public class LoadRequest implements Runnable {

    /**
     * onBitmapLoaded reports a loaded bitmap, onBitmapFailed a failure with its status code.
     */
    public interface BitmapCallback {
        /**
         * In this package, param is a Pair of url and bitmap, with a null bitmap on failure, and
         * data is always null.
         */
        void onBitmapLoaded(org.json.JSONObject data, Object param);

        void onBitmapFailed(org.json.JSONObject data, int statusCode, Object param);
    }

    private final String url;
    private final BitmapCallback callback;

    LoadRequest(String url, BitmapCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Stays null on any exception, and that null is what selects the failure callback.
        Bitmap bitmap = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, which ends up reported the
                // same way as a network error.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // Runs even when reading throws, so the connection is always released.
                conn.disconnect();
            }
        } catch (Exception e) {
            // reported below as a failure
        }
        // Copied to a final local so the main-thread runnable can capture it.
        final Bitmap result = bitmap;
        TaskQueue.post(0, new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    // The code is always -1, and the Pair still names the url, so callers can tell
                    // which image failed.
                    callback.onBitmapFailed(null, -1, new Pair<String, Bitmap>(url, null));
                } else {
                    // Written on the main thread, the same thread ImageLoader.load reads the cache
                    // on.
                    ImageLoader.getInstance().put(url, result);
                    callback.onBitmapLoaded(null, new Pair<String, Bitmap>(url, result));
                }
            }
        });
    }
}
