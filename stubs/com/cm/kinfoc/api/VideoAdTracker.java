// Stand-in for the kinfoc analytics SDK (com.cm.kinfoc): the callback the SDK would hand video ad
// events to.
package com.cm.kinfoc.api;

import com.cm.provider.AdCallback;

public class VideoAdTracker {
    private static AdCallback callback;

    public static void setCallback(AdCallback adCallback) {
        callback = adCallback;
    }
}
