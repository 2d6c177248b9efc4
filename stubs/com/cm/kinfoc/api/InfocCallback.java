// Stand-in for the kinfoc analytics SDK (com.cm.kinfoc): where the app hands the SDK its ad
// callback when it sets the SDK up.
package com.cm.kinfoc.api;

import com.cm.provider.AdCallback;

public class InfocCallback {
    private static AdCallback callback;

    public static void setCallback(AdCallback adCallback) {
        callback = adCallback;
    }
}
