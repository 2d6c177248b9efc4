/*
 * Dialog base that wraps every content view in a FrameLayout and then applies two overridable
 * hooks. One sets the content's layout params inside the frame. The other edits the window
 * attributes, which are written back once the content is set. Both setContentView forms end in the
 * View overload, so the hooks run whichever form is used.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.telbenex.launcher.theme.base.R;

/**
 * Dialog without a title whose content sits in a frame. Subclasses size the content through
 * getContentLayoutParams and place the window through adjustWindowParams.
 */
public class CustomAlertDialog extends Dialog {
    private View contentView;

    public CustomAlertDialog(Context context) {
        super(context, R.Style.SmartDialogStyle);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so the root's layout attributes from the resource are ignored,
        // and the params from getContentLayoutParams take their place.
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // Kept so getContentView returns the caller's view rather than the wrapping frame.
        contentView = view;
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(view, getContentLayoutParams());
        super.setContentView(frame);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The attributes object is edited in place and then handed back, because changes to it
        // take effect only through setAttributes.
        adjustWindowParams(params);
        getWindow().setAttributes(params);
    }

    /**
     * By default the content wraps its size and is centred in the frame.
     */
    public FrameLayout.LayoutParams getContentLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    public void adjustWindowParams(WindowManager.LayoutParams params) {
        params.gravity = Gravity.CENTER;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Distance below its place from which the content slides in: the screen height.
     */
    public int getHiddenOffset() {
        // Using the full display height puts the content wholly off screen, whatever its own
        // height.
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
