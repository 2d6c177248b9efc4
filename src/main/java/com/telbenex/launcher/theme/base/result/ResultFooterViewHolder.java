/*
 * Footer row of the result list that switches between a spinner and a message. Loading shows the
 * progress bar, while the failed and no-more states show the message with different text. Only the
 * failed state leaves the message clickable, and its listener, set once in the constructor, calls
 * back into the hosting ThemeResultActivity to load the next page again.
 */
package com.telbenex.launcher.theme.base.result;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;

public class ResultFooterViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ProgressBar progressBar;
    public TextView noMoreView;

    public ResultFooterViewHolder(View itemView) {
        super(itemView);
        progressBar = (ProgressBar) itemView.findViewById(R.Ids.theme_result_progress_bar);
        noMoreView = (TextView) itemView.findViewById(R.Ids.theme_result_no_more_view);
        noMoreView.setOnClickListener(this);
        // The listener stays attached but does nothing until showLoadFailed makes the message
        // clickable.
        noMoreView.setClickable(false);
    }

    /**
     * Only the failed state's message is clickable: a tap loads the next page again.
     */
    @Override
    public void onClick(View v) {
        // Hiding the message first means it can't be tapped again while the reload runs; the cast
        // assumes the view's context is the result activity.
        showLoading();
        ((ThemeResultActivity) v.getContext()).loadMore();
    }

    public void showLoading() {
        if (noMoreView != null && progressBar != null) {
            noMoreView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void showLoadFailed() {
        if (noMoreView != null && progressBar != null) {
            noMoreView.setVisibility(View.VISIBLE);
            noMoreView.setClickable(true);
            noMoreView.setText(R.Strings.load_fail_retry);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showNoMore() {
        if (noMoreView != null && progressBar != null) {
            noMoreView.setVisibility(View.VISIBLE);
            // Clickability is reset so that an earlier failed state can't leave the final message
            // tappable.
            noMoreView.setClickable(false);
            noMoreView.setText(R.Strings.theme_result_no_more_themes);
            progressBar.setVisibility(View.GONE);
        }
    }
}
