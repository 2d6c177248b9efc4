/*
 * Fetches ads on the task's background thread and reports through onSuccess or onFailed, which
 * subclasses override. doInBackground builds the query from the position id, offset, count and
 * request mode, makes a blocking GET and wraps each element of the answer's ads array in an Ad. A
 * code of 113 ends the task before the array is read. A null body, bad JSON or a missing array all
 * end in onFailed(116).
 */
package com.cmcm.picks.internal.core;

import android.os.AsyncTask;

import com.cmcm.picks.internal.model.Ad;
import com.cmcm.util.AdLogger;
import com.cmcm.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GETs one page of ads for a position id from the picks server and parses them. onSuccess and
 * onFailed run on the task's own thread. 113: the server has no ad; 116: no answer or a bad one.
 */
public class PicksTask extends AsyncTask<Void, Void, Void> {
    protected long startTime = System.currentTimeMillis();
    protected boolean fromCache = false;
    private final int startIndex;
    private final int adCount;
    private final String posId;
    private final int requestMode;
    private long timeoutMillis;

    public PicksTask(int startIndex, int adCount, String posId, boolean allowCache, int requestMode, Map extras) {
        this.startIndex = startIndex;
        this.adCount = adCount;
        this.posId = posId;
        this.requestMode = requestMode;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Example: posId 1001, offset 0, count 5, mode 1 gives
        // <server>/ads?posid=1001&offset=0&count=5&mode=1.
        String url = PicksUtils.getServerUrl() + "/ads?posid=" + posId + "&offset=" + startIndex
                + "&count=" + adCount + "&mode=" + requestMode;
        // Blocks this thread through any redirects; any answer but a 200 comes back null, which
        // fails to parse and reaches the catch below.
        String body = HttpHelper.getString(url);
        try {
            JSONObject json = new JSONObject(body);
            if (json.optInt("code") == 113) {
                onFailed(113);
                return null;
            }
            List ads = new ArrayList();
            JSONArray array = json.getJSONArray("ads");
            for (int i = 0; i < array.length(); i++) {
                ads.add(new Ad(array.getJSONObject(i)));
            }
            // Also reached for an empty array, so a success may carry no ads.
            onSuccess(new TaskResult(ads));
        } catch (Exception e) {
            AdLogger.error("PicksTask", "bad answer from " + url + ": " + e);
            onFailed(116);
        }
        return null;
    }

    /**
     * The base version only logs the count.
     */
    public void onSuccess(TaskResult result) {
        AdLogger.info("PicksTask", "posid " + posId + ": " + result.getAdList().size() + " ads");
    }

    public void onFailed(int errorCode) {
    }
}
