package com.telbenex.launcher.theme.base.result.data;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * A request to the theme-list server, whose base url is the default preference
 * "theme_server_url", else the string resource of that name.
 */
public class DataRequest {

    public enum RequestType {
        LoadCache,
        Refresh,
        LoadMore
    }

    /**
     * onDataLoaded reports a failed request, onPageParsed a parsed page.
     */
    public interface ResultCallback<T> {
        void onDataLoaded(JSONObject json, int statusCode, T result);

        void onPageParsed(JSONObject json, T result);
    }

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Blocking GET of "themes?" + query; runs off the main thread.
     */
    public static JSONObject fetch(String query) throws IOException, org.json.JSONException {
        String base = PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString("theme_server_url", null);
        if (base == null) {
            base = appContext.getString(appContext.getResources().getIdentifier(
                    "theme_server_url", "string", appContext.getPackageName()));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "themes?" + query).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
