/*
 * Turns the result list's scroll callbacks into two listener events. The first drag fires
 * onScrollStarted once per view instance, and each scroll that leaves the last adapter position
 * fully visible fires onReachBottom. The manager and adapter passed to the setters are installed
 * on the RecyclerView and also kept in fields for the bottom check.
 */
package com.telbenex.launcher.theme.base.result;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that tells its listener about the first drag and about reaching the last item.
 * setManager and setResultAdapter must be called before any scroll, since both are used without null
 * checks.
 */
public class ThemeResultRecycleView extends RecyclerView {
    public interface LoadMoreListener {
        void onScrollStarted();
        void onReachBottom();
    }

    private LoadMoreListener loadMoreListener;

    private ResultAdapter resultAdapter;

    private LinearLayoutManager layoutManager;

    /**
     * Set on the first drag and never cleared, so later drags raise no event.
     */
    private boolean scrollStarted = false;

    public ThemeResultRecycleView(Context context) {
        super(context);
    }

    public ThemeResultRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeResultRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            if (!scrollStarted) {
                if (loadMoreListener != null) {
                    loadMoreListener.onScrollStarted();
                }
                scrollStarted = true;
            }
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // With 10 items the check passes when position 9 is fully visible. With an empty adapter
        // it passes when this returns NO_POSITION (-1), since -1 + 1 equals 0.
        int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        if (lastCompletelyVisibleItemPosition + 1 == resultAdapter.getItemCount()) {
            if (loadMoreListener != null) {
                loadMoreListener.onReachBottom();
            }
        }
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setManager(LinearLayoutManager manager) {
        layoutManager = manager;
        // The field keeps the concrete LinearLayoutManager type that onScrolled needs.
        setLayoutManager(layoutManager);
    }

    public void setResultAdapter(ResultAdapter adapter) {
        resultAdapter = adapter;
        setAdapter(resultAdapter);
    }
}
