// Stand-in for the CM ad SDK's ad reporter (com.cmcm.utils.AdReporter): the report is written to
// the log (tag Infoc) and sent nowhere.
package com.cmcm.utils;

import android.util.Log;

import com.cmcm.picks.internal.model.Ad;

public class AdReporter {

    public static void report(String id, Ad ad) {
        Log.i("Infoc", "ad " + id + " " + ad);
    }
}
