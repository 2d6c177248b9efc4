/*
 * Wraps ImageView with centre-crop scaling, set once, so a bitmap fills the view and any overflow
 * is trimmed equally from both sides.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * One full-screen preview page of the image pager.
 */
public class PreviewImageView extends ImageView {

    public PreviewImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
