/*
 * Wraps a full-size ListView in a FrameLayout and installs itself as that list's only scroll
 * listener. Every event goes on to the optional outer listener before the end-of-list check runs.
 * A load-more request fires only when loading is allowed, no load is pending and a load listener
 * is set. It sets loadingMore first, so later scroll events stay quiet until the caller clears it.
 * canLoadMore starts false, so nothing loads until setCanLoadMore(true).
 */
package com.telbenex.launcher.widget.refresh;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView with a load-more footer: scrolling to its end asks the listener for more, once,
 * until setLoadingMore(false).
 */
public class LoadMoreListView extends FrameLayout implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onRefresh();

        void onLoadMore();
    }

    private final ListView listView;
    private boolean canLoadMore;
    private boolean loadingMore;
    private OnLoadListener onLoadListener;
    private AbsListView.OnScrollListener onScrollListener;

    public LoadMoreListView(Context context) {
        super(context);
        listView = new ListView(context);
        listView.setOnScrollListener(this);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * This list has no pull-to-refresh: DISABLED is the only mode.
     */
    public void setMode(RefreshConfig.Mode mode) {
    }

    /**
     * Headers keep their measured size: there is no stretching header to turn on.
     */
    public void setHeaderResizeEnabled(boolean enabled) {
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setLoadMoreView(View view) {
        // The footer is added as not selectable and counts in totalItemCount, so it is the last
        // position that must come into view.
        listView.addFooterView(view, null, false);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // The footer in view means the end is reached.
        if (canLoadMore && !loadingMore && onLoadListener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before the call, so a scroll event raised during onLoadMore cannot cause a
            // second request.
            loadingMore = true;
            onLoadListener.onLoadMore();
        }
    }
}
