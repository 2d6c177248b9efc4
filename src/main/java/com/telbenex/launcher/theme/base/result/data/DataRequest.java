/*
 * Performs the network call shared by LoadManager and ThemeListLoader. fetch joins a base url with
 * "themes?" and a query string and parses the reply as JSON. fetchAsync runs fetch on a background
 * queue and hands the result back on queue 0. init must run with a Context before any fetch,
 * because the base url lookup reads preferences and resources through the stored application
 * context.
 */
package com.telbenex.launcher.theme.base.result.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cmcm.util.HttpHelper;
import com.telbenex.launcher.cmbase.utils.TaskQueue;

import org.json.JSONObject;

/**
 * A request to the theme-list server, whose base url is the default preference
 * "theme_server_url", else the string resource of that name.
 */
public class DataRequest {

    /**
     * Used by ThemeListLoader.load to choose between the cached first page, a fresh first page and
     * the next page.
     */
    public enum RequestType {
        LoadCache,
        Refresh,
        LoadMore
    }

    /**
     * onLoadFailed reports a failed request, onPageParsed a parsed page.
     */
    public interface ResultCallback<T> {
        void onLoadFailed(JSONObject json, int statusCode, T result);

        void onPageParsed(JSONObject json, T result);
    }

    /**
     * Gets a fetched page on the main thread, or null when the request failed.
     */
    public interface PageCallback {
        void onPage(JSONObject json);
    }

    /**
     * Holds the application context, so a static reference does not keep an Activity alive.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * fetch(query) on the background queue; the page (null on failure) goes to callback on the main thread.
     */
    public static void fetchAsync(final String query, final PageCallback callback) {
        // The fetch runs on queue 6 and the answer is re-posted to queue 0, the same pair
        // LoadRequest uses.
        TaskQueue.post(6, new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    // A JSONException from a malformed body, like any other exception, leaves json
                    // null.
                    json = fetch(query);
                } catch (Exception e) {
                    // handed on as a failed request
                }
                // Copied to a final local so the inner runnable can capture it.
                final JSONObject result = json;
                TaskQueue.post(0, new Runnable() {
                    @Override
                    public void run() {
                        callback.onPage(result);
                    }
                });
            }
        });
    }

    /**
     * Blocking GET of "themes?" + query, null unless the server answers 200; runs off the main thread.
     */
    public static JSONObject fetch(String query) throws org.json.JSONException {
        // appContext is null until init has run, so this lookup needs init first.
        String base = PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString("theme_server_url", null);
        // A preference value overrides the bundled string resource, which is found by name at run
        // time.
        if (base == null) {
            base = appContext.getString(appContext.getResources().getIdentifier(
                    "theme_server_url", "string", appContext.getPackageName()));
        }
        // Nothing is inserted between base and "themes?", so the base must end with its own slash.
        // For example, a base ending in "api/" with query "page=1" gives a url ending in
        // "api/themes?page=1".
        String body = HttpHelper.getString(base + "themes?" + query);
        // A body that is not a JSON object throws JSONException, which fetchAsync turns into a
        // null page.
        return body == null ? null : new JSONObject(body);
    }
}
