// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad request. It fills when
// the device has a connected network and the ad unit id is not empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class AdRequest {

    /** -1 when the request fills, else the error code: 2 network error, 3 no fill. */
    int fill(Context context, String adUnitId) {
        // The fill is decided on the device from the network and the id alone; the Google SDK asks
        // its ad server instead.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return 2;
        }
        return TextUtils.isEmpty(adUnitId) ? 3 : -1;
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
