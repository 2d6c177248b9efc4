/*
 * Builds markers by inflating a layout that holds an active image and an inactive image, inserts
 * each marker at a given position, and keeps their visibility in step with activeIndex. Both
 * addMarker and setActiveMarker end in refresh, which walks every child. The state shown therefore
 * depends only on the order of the children and the stored index.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telbenex.launcher.theme.base.R;

/**
 * A row of page markers; the marker of the active page shows its active image.
 */
public class PageIndicator extends LinearLayout {
    private int activeIndex = 0;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addMarker(int index, Marker marker, boolean animate) {
        View view = LayoutInflater.from(getContext()).inflate(R.Layout.page_indicator_marker, this, false);
        ((ImageView) view.findViewById(R.Ids.active)).setImageResource(marker.activeRes);
        ((ImageView) view.findViewById(R.Ids.inactive)).setImageResource(marker.inactiveRes);
        // Clamps the index to the child count, so a too-large index appends instead of failing;
        // for example, index 7 with 3 markers inserts at position 3.
        addView(view, Math.min(index, getChildCount()));
        if (animate) {
            view.setAlpha(0f);
            view.animate().alpha(1f);
        }
        refresh();
    }

    public void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            View marker = getChildAt(i);
            // Exactly one of the two images is shown for each marker; an activeIndex outside 0 to
            // count-1 leaves every marker inactive.
            marker.findViewById(R.Ids.active).setVisibility(i == activeIndex ? VISIBLE : GONE);
            marker.findViewById(R.Ids.inactive).setVisibility(i == activeIndex ? GONE : VISIBLE);
        }
    }

    /**
     * The index is not checked against the child count, and inserting a marker before the active
     * one does not shift activeIndex.
     */
    public void setActiveMarker(int index) {
        activeIndex = index;
        refresh();
    }

    public static class Marker {
        int activeRes;
        int inactiveRes;

        public Marker(int activeRes, int inactiveRes) {
            this.activeRes = activeRes;
            this.inactiveRes = inactiveRes;
        }
    }
}
