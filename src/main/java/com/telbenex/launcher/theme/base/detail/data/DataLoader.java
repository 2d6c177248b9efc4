/*
 * Defines the two load modes that LoadManager.load accepts and the callback interface through
 * which it answers with either a failure or a loaded page.
 */
package com.telbenex.launcher.theme.base.detail.data;

import org.json.JSONObject;

/**
 * The load types and callback of LoadManager.
 */
public class DataLoader {

    public enum LoadType {
        LoadCache,
        LoadMore
    }

    /**
     * onLoadFailed reports a failed load (with its error number), onLoadComplete a loaded result.
     */
    public interface DataCallback<T> {
        void onLoadFailed(JSONObject errorJSON, int errorNumber, T result);

        void onLoadComplete(JSONObject resultJson, T result);
    }
}
