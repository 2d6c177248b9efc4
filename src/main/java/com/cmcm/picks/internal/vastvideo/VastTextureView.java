/*
 * A plain TextureView subclass that provides the two constructors needed to create it in code or
 * inflate it from XML.
 */
package com.cmcm.picks.internal.vastvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** The TextureView the video players draw into, declared in their layouts. */
public class VastTextureView extends TextureView {
    public VastTextureView(Context context) {
        super(context);
    }

    public VastTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
