/*
 * Adds a press-dimming effect by installing one shared touch listener that changes the touched
 * view's alpha.
 */
package com.telbenex.base.util;

import android.view.MotionEvent;
import android.view.View;

public class ViewEffectUtils {
    /**
     * A single stateless instance serves every view, because it only acts on the view passed to
     * onTouch.
     */
    private static final View.OnTouchListener PRESS_EFFECT = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.6f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }
            return false;
        }
    };

    /**
     * Dims the view while it is pressed; the touch still reaches its click listener.
     */
    public static void setEffectEnabled(View view, boolean enabled) {
        // Disabling removes whatever touch listener the view had, and alpha is reset in case the
        // view was left dimmed mid-press.
        view.setOnTouchListener(enabled ? PRESS_EFFECT : null);
        if (!enabled) {
            view.setAlpha(1f);
        }
    }
}
