// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the AdChoices mark of a native
// ad, an empty FrameLayout here.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
