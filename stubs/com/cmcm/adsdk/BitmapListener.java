// Stand-in for the CM ad SDK (com.cmcm.adsdk): the result of an image download.
package com.cmcm.adsdk;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onSuccessed(Bitmap bitmap);

    void onFailed(String reason);
}
