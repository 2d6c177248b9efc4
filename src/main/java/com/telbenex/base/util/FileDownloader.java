/*
 * Downloads a url into a local file over HttpURLConnection and reports to a ProgressListener on
 * the caller's thread. onStart is called only after a 200 response, onProgress after each chunk is
 * written, and isCancelled is polled before each write.
 */
package com.telbenex.base.util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    public interface ProgressListener {
        void onStart();

        void onProgress(int position, int length);

        boolean isCancelled();
    }

    /**
     * Fetches the url into the file at path, blocking. Returns the bytes written (so far, when the
     * listener cancels), or -1 on failure.
     */
    public static int download(String url, String path, ProgressListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            // getContentLength gives -1 when the server sends no length; onProgress then gets
            // position as the length, e.g. (8192, 8192), so progress always reads as complete.
            int length = conn.getContentLength();
            listener.onStart();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(path);
            try {
                byte[] buf = new byte[8192];
                int position = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Cancel is checked after a read but before the write, so the chunk just read
                    // is dropped and position counts only the bytes written.
                    if (listener.isCancelled()) {
                        break;
                    }
                    out.write(buf, 0, n);
                    position += n;
                    listener.onProgress(position, length > 0 ? length : position);
                }
                return position;
            } finally {
                out.close();
                in.close();
            }
        } catch (Exception e) {
            // Bad urls, timeouts and IO errors part way through all end here and return -1.
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
