/*
 * Apply button that switches between its normal label and an applying state, and controls its own
 * visibility through alpha only. onApplyClick saves the label and disables the view. endApply,
 * which show, refresh and showAnimated all run, re-enables the view and restores the saved label
 * once. Because only alpha changes, a hidden button still takes its layout space.
 */
package com.telbenex.launcher.theme.base.view;

import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;

/**
 * The apply button of the detail page. hide/show switch it off and on at once, animate fades it,
 * onApplyClick shows an apply in progress until show, refresh or showAnimated.
 */
public class CustomTextView extends TextView {
    private static final long FADE_DURATION = 300;
    /**
     * Label saved by onApplyClick. It is null when no apply is pending, in which case endApply
     * leaves the text alone.
     */
    private CharSequence idleText;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onApplyClick() {
        idleText = getText();
        setEnabled(false);
        setText(R.Strings.theme_applying_theme);
    }

    public void hide() {
        // Cancelling first stops a running fade that would otherwise overwrite the alpha set here.
        animate().cancel();
        setAlpha(0f);
    }

    public void show() {
        endApply();
        animate().cancel();
        setAlpha(1f);
    }

    public void refresh() {
        show();
    }

    public void showAnimated() {
        endApply();
        animate(true, null);
    }

    /**
     * Clearing idleText after restoring it means a second call keeps whatever text is current.
     */
    private void endApply() {
        setEnabled(true);
        if (idleText != null) {
            setText(idleText);
            idleText = null;
        }
    }

    /**
     * Overloads View.animate(); the no-argument calls inside still return the view's property
     * animator.
     */
    public void animate(boolean visible, AnimatorListenerAdapter listener) {
        animate().cancel();
        // The listener is set on every fade, so passing null also clears a listener left from an
        // earlier fade. For example, a fade to hidden ends at alpha 0 after 300 ms.
        animate().alpha(visible ? 1f : 0f).setDuration(FADE_DURATION).setListener(listener);
    }
}
