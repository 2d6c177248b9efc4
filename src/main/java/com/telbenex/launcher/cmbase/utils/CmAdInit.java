/*
 * Preloads one native ad into the NativeAdLoader singleton, using the ad places listed in the
 * "ad_new.json" asset. The early return skips all work when an ad is already held or EU consent is
 * missing.
 */
package com.telbenex.launcher.cmbase.utils;

import android.content.Context;
import android.text.TextUtils;

import com.telbenex.launcher.theme.ad.AdManager;
import com.telbenex.launcher.theme.ad.AdPlace;
import com.telbenex.launcher.theme.ad.NativeAdLoader;

import java.util.HashMap;

public class CmAdInit {
    /**
     * Loads the native ad of slot 1003 for the result page when none is held, as long as ads are
     * allowed (outside Europe, or in Europe once the user has agreed).
     */
    public static void init(Context ctx) {
        if (NativeAdLoader.INSTANCE.getNativeAd() != null
                || (CmUtils.isEuropeRegion(ctx) && !CmUtils.hasAgreed(ctx))) {
            return;
        }
        String json = AdManager.readAssetFile(ctx.getApplicationContext(), "ad_new.json");
        if (!TextUtils.isEmpty(json)) {
            HashMap<Integer, AdPlace> places = AdManager.parseAdPlaces(json);
            AdPlace place = places.get(1003);
            // Only the first info of place 1003 is used; if the place is absent or its list is
            // empty, nothing is loaded.
            if (place != null && place.infos.size() > 0) {
                NativeAdLoader.INSTANCE.loadNativeAd(ctx, place.infos.get(0).parameter);
            }
        }
    }
}
