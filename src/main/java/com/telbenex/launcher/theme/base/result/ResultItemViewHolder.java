/*
 * Holds the three slots of one result row, each made of a container, an icon and a download-count
 * label, looked up once from the row layout. ResultAdapter sizes the containers and fills the
 * slots. Before the row is shown, it stores each slot's ResultItem as the icon's tag and sets the
 * holder's position. A click on an icon reads that tag and passes the item's name to
 * AdManager.setPending. It then reports the click with a code that depends on the row position.
 */
package com.telbenex.launcher.theme.base.result;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbenex.launcher.theme.ad.AdManager;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.report.StatsReporter;

public class ResultItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView leftIcon;
    public ImageView midIcon;
    public ImageView rightIcon;

    public View leftContainer;
    public View midContainer;
    public View rightContainer;

    public TextView leftLabel;
    public TextView midLabel;
    public TextView rightLabel;
    /**
     * The row's adapter position, set by ResultAdapter on each bind; it is 0 until then.
     */
    private int position = 0;

    public ResultItemViewHolder(View itemView) {
        super(itemView);

        leftContainer = itemView.findViewById(R.Ids.theme_result_item_left);
        midContainer = itemView.findViewById(R.Ids.theme_result_item_mid);
        rightContainer = itemView.findViewById(R.Ids.theme_result_item_right);

        leftIcon = (ImageView) itemView.findViewById(R.Ids.theme_result_item_left_view);
        midIcon = (ImageView) itemView.findViewById(R.Ids.theme_result_item_middle_view);
        rightIcon = (ImageView) itemView.findViewById(R.Ids.theme_result_item_right_view);

        leftLabel = (TextView) itemView.findViewById(R.Ids.theme_down_left);
        midLabel = (TextView) itemView.findViewById(R.Ids.theme_down_mid);
        rightLabel = (TextView) itemView.findViewById(R.Ids.theme_down_right);

        leftIcon.setOnClickListener(this);
        midIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
    }

    // Clicks in the first two rows are reported with their slot index offset by 100
    private void reportClick(View icon) {
        // Slots are counted from 1, left to right, across rows 0 and 1: position 0 gives 101, 102
        // and 103, and position 1 gives 104, 105 and 106. Any other position sends the single code
        // "1" through ResultStats, whichever slot was clicked.
        if (position == 0 || position == 1) {
            if (icon == leftIcon) {
                StatsReporter.report(false, "beautify_theme_result", "click",
                    (position * 3 + 1 + 100) + "");
            } else if (icon == midIcon) {
                StatsReporter.report(false, "beautify_theme_result", "click",
                    (position * 3 + 2 + 100) + "");
            } else if (icon == rightIcon) {
                StatsReporter.report(false, "beautify_theme_result", "click",
                    (position * 3 + 3 + 100) + "");
            }
        } else {
            ResultStats.reportClick("1");
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is null for a slot without an item, so such clicks do nothing; the pending ad
        // request is set before the click is reported.
        Object obj = view.getTag();
        if (obj instanceof ResultItem) {
            String name = ((ResultItem) obj).getName();
            AdManager.INSTANCE.setPending(true, name, "_themeapk_result");

            reportClick(view);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The row last bound to this holder, set by ResultAdapter.
     */
    public ResultAdapter.ResultRow row;
}
