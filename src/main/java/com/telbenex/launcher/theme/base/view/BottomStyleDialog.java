/*
 * Shows a dialog anchored to the bottom of the screen with a replaceable content area, an OK
 * button and a cancel button. The constructor builds the views and registers the dialog itself as
 * the framework's cancel listener. Back presses, outside touches and clicks on the default cancel
 * button therefore all funnel through onCancel to the listener stored by setOnCancelListener.
 * Button clicks run the caller's listener, dismiss the dialog, then notify OnBottomDialogListener
 * when one is set.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.ThemeBaseActivity;

/**
 * 底部弹出的对话框，包含内容区域和确定/取消按钮
 */
public class BottomStyleDialog extends CustomAlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    
    private LinearLayout contentContainer;
    
    private TextView okButton;
    
    private OnBottomDialogListener buttonListener;

    /**
     * The caller's cancel listener is kept here rather than given to the framework, which holds
     * this dialog instead.
     */
    private DialogInterface.OnCancelListener cancelListener;
    
    /**
     * Runs on an OK click, before the dialog is dismissed.
     */
    private View.OnClickListener okListener;

    public BottomStyleDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
        initViews();
    }
    
    private void initViews() {
        getWindow().setWindowAnimations(R.Style.dialogWindowAnim);        //设置窗口弹出动画
        setContentView(R.Layout.bottom_style_dialog);
        contentContainer = (LinearLayout) findViewById(R.Ids.content);

        okButton = (TextView)findViewById(R.Ids.ok_btn);
        okButton.setOnClickListener(this);
        Paint okButtonPaint = okButton.getPaint();
        okButtonPaint.setFakeBoldText(true);

        Paint cancelPaint = ((TextView)findViewById(R.Ids.cancel_btn)).getPaint();
        cancelPaint.setFakeBoldText(true);

        // Uses super because the override below only stores the listener, so every cancel path
        // reaches onCancel first.
        super.setOnCancelListener(this);
    }

    @Override
    public void onBackPressed() {
        // onBack fires before the default handling, which cancels the dialog when it is cancelable
        // and so then reaches onCancel.
        if (buttonListener != null) {
            buttonListener.onBack();
        }
        super.onBackPressed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.Ids.ok_btn) {
            // The order is the caller's listener, then dismiss, then onOk.
            if (okListener != null) {
                okListener.onClick(v);
            }
            dismiss();
            if (buttonListener != null) {
                buttonListener.onOk();
            }
        } 
        else if (id == R.Ids.cancel_btn) {
            // Calls onCancel directly because dismiss alone does not cancel, so the stored cancel
            // listener fires before the dialog closes. This branch is only reached while
            // setContentAndButtons has not replaced this button's click listener.
            onCancel(this);
            dismiss();
            if (buttonListener != null) {
                buttonListener.onCancelClick();
            }
        }
    }
    
    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        // Only stores the listener, leaving the framework slot held by this dialog as set in
        // initViews.
        this.cancelListener = listener;
    }

    @Override
    public void show() {
        super.show();
        // Slides the content from the offset given by getHiddenOffset to its resting place over
        // 300 ms, starting after super.show so the window is already showing.
        TranslateAnimation anim = new TranslateAnimation(0, 0, getHiddenOffset(), 0);
    	anim.setDuration(300);
    	getContentView().setAnimation(anim);
        anim.startNow();
    }

    @Override
    public FrameLayout.LayoutParams getContentLayoutParams() {
        // The content spans the screen width reported by ThemeBaseActivity and the parent's full
        // height.
        return new FrameLayout.LayoutParams(ThemeBaseActivity.getScreenWidth(), FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * A null content hides the content area. The cancel button is shown only for a positive
     * cancelTextId. Its clicks then go to the given listener alone, so they neither dismiss the
     * dialog nor call onCancel or onCancelClick.
     */
    public void setContentAndButtons(View content, int okTextId, int cancelTextId, 
            View.OnClickListener okListener, View.OnClickListener cancelListener) {
        if (content != null) {
            // Clearing first makes repeated calls replace the content rather than stack it.
            contentContainer.removeAllViews();
            contentContainer.addView(content);
        } else {
            contentContainer.setVisibility(View.GONE);
        }
        okButton.setText(okTextId);
        this.okListener = okListener;

        // A zero or negative id leaves the cancel button as the layout defines it and keeps the
        // default click handling in onClick.
        if (cancelTextId > 0) {
            TextView button = (TextView) findViewById(R.Ids.cancel_btn);
            button.setText(cancelTextId);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(cancelListener);
        }
    }

    /**
     * onOk and onCancelClick run after the dialog is dismissed, while onBack runs before the back
     * press is processed.
     */
    public interface OnBottomDialogListener {
        public void onOk();
        public void onBack();
        public void onCancelClick();
    }

    @Override
    public void adjustWindowParams(WindowManager.LayoutParams params) {
        // Dims what lies behind to 20% and pins the window to the bottom.
        params.dimAmount = 0.2f;
        params.gravity = Gravity.BOTTOM;
    }
}
