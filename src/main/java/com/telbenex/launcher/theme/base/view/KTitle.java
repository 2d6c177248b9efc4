/*
 * Inflates the title layout into itself, shows text through either setTitle overload, and passes a
 * back-button tap to one optional listener.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;

/**
 * Title bar of the secondary pages: a back button and a title, from the k_title layout.
 */
public class KTitle extends LinearLayout implements View.OnClickListener {
    private TextView titleText;
    private OnBackListener backListener;

    public KTitle(Context context) {
        this(context, null);
    }

    public KTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.Layout.k_title, this);
        titleText = (TextView) findViewById(R.Ids.title_text);
        // Only the back view gets this listener, so onClick need not check which view was tapped.
        findViewById(R.Ids.title_back).setOnClickListener(this);
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setOnBackListener(OnBackListener listener) {
        backListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a tap does nothing; setting a listener replaces any earlier one.
        if (backListener != null) {
            backListener.onTitleBack();
        }
    }

    public interface OnBackListener {
        void onTitleBack();
    }
}
