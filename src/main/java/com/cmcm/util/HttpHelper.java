/*
 * HttpRequest is a Runnable that does the work. fetch runs it on ThreadHelper's background pool
 * and returns it, so the caller can read the redirect url later. getString runs it inline and
 * collects a 200 body through an anonymous callback. readString turns the response stream into
 * text.
 */
package com.cmcm.util;

import com.cmcm.adsdk.InternalAdError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

/**
 * GETs a url on a background thread, following http redirects itself so that the last redirect
 * target is kept; a store url or one that leaves http ends the chain there.
 */
public class HttpHelper {
    public interface HttpCallback {
        void onResponse(int code, HashMap headers, InputStream raw, String type, int length);

        void onError(int code, InternalAdError error);
    }

    public static class HttpRequest implements Runnable {
        private final String url;
        private final HttpCallback callback;
        /**
         * Volatile because the worker thread writes it and the holder of the request reads it;
         * null until a redirect is seen.
         */
        private volatile String redirectUrl;

        HttpRequest(String url, HttpCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        @Override
        public void run() {
            String next = url;
            try {
                // At most 10 connections; if all ten are redirects to further followable urls,
                // onError(-1, null) is called.
                for (int hop = 0; hop < 10; hop++) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(next).openConnection();
                    // Redirects are followed by hand below, so each Location can be recorded and
                    // checked.
                    conn.setInstanceFollowRedirects(false);
                    int code = conn.getResponseCode();
                    String location = conn.getHeaderField("Location");
                    // Any 3xx with a Location counts; a 3xx without one is delivered as the
                    // response.
                    if (code / 100 == 3 && location != null) {
                        redirectUrl = URI.create(next).resolve(location).toString();
                        next = redirectUrl;
                        if (next.startsWith("http") && !next.contains("play.google.com/store/apps/details")) {
                            conn.disconnect();
                            continue;
                        }
                    }
                    // Below 300 this is the body stream; otherwise it is the error stream, which
                    // may be null.
                    InputStream raw = code < 300 ? conn.getInputStream() : conn.getErrorStream();
                    // The header map is copied, but raw must be read inside the callback because
                    // the connection is closed right after.
                    callback.onResponse(code, new HashMap(conn.getHeaderFields()), raw,
                            conn.getContentType(), conn.getContentLength());
                    conn.disconnect();
                    return;
                }
                callback.onError(-1, null);
            } catch (Exception e) {
                AdLogger.error("HttpHelper", "fetch " + next + " failed: " + e);
                // Any exception, a malformed url included, ends in onError(-1, null).
                callback.onError(-1, null);
            }
        }
    }

    public static HttpRequest fetch(String url, HttpCallback callback) {
        HttpRequest request = new HttpRequest(url, callback);
        ThreadHelper.runInBackground(request);
        return request;
    }

    /** Blocking GET on the calling thread: the body of a 200 answer, else null. */
    public static String getString(String url) {
        // A one-element array lets the anonymous callback hand the body back out.
        final String[] body = new String[1];
        // run is called directly, so this blocks the caller through every redirect.
        new HttpRequest(url, new HttpCallback() {
            @Override
            public void onResponse(int code, HashMap headers, InputStream raw, String type, int length) {
                // Any other code, including a 3xx where following stopped, gives null.
                body[0] = code == 200 ? readString(raw, type) : null;
            }

            @Override
            public void onError(int code, InternalAdError error) {
            }
        }).run();
        return body[0];
    }

    /** Reads the stream in the charset named by the content type (UTF-8 if none); null on failure. */
    public static String readString(InputStream raw, String type) {
        if (raw == null) {
            return null;
        }
        String charset = "UTF-8";
        if (type != null && type.contains("charset=")) {
            // "text/html; charset=ISO-8859-1" gives ISO-8859-1; everything after charset= is
            // taken, trimmed.
            charset = type.substring(type.indexOf("charset=") + 8).trim();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = raw.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            raw.close();
            // An unknown charset throws UnsupportedEncodingException, which is an IOException, so
            // that case also returns null.
            return out.toString(charset);
        } catch (IOException e) {
            return null;
        }
    }
}
