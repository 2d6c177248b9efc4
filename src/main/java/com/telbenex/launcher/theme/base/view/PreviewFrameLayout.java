/*
 * Only measurement is overridden: a static flag decides whether the height spec from the parent is
 * kept or replaced.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the live preview (engine, Unity or video view). On its own page it fills what its parent
 * gives; once setRelativeTheme(false) puts the detail page above the related themes in a list,
 * whose height is unbounded, it takes the full screen height.
 */
public class PreviewFrameLayout extends FrameLayout {
    /**
     * The flag is static, so a call made for one page changes how every instance measures until
     * the flag is set back.
     */
    private static boolean relativeTheme = true;

    public PreviewFrameLayout(Context context) {
        super(context);
    }

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setRelativeTheme(boolean relative) {
        relativeTheme = relative;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!relativeTheme) {
            // An EXACTLY spec of the display height replaces the parent's spec; for example, on a
            // display 1920 pixels tall the preview measures 1920 high whatever the list offers.
            // Width stays as the parent gave it.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    getResources().getDisplayMetrics().heightPixels, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
