/*
 * Builds a LoadMoreListView whose headers are the caller's root view and a recommend title, and
 * whose rows come from ThemeListAdapter. The related-theme list is filled through LoadManager: a
 * result already cached for themeKey is shown at once, otherwise a cache load runs, and reaching
 * the end triggers load-more pages while hasMore is true. Load callbacks move to the main thread
 * through TaskQueue queue 0 before touching items or views. Footer taps retry loads, and taps on
 * theme cells open the theme's store page.
 */
package com.telbenex.launcher.theme.base.detail;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.util.DimenUtils;
import com.telbenex.base.util.StoreUtils;
import com.telbenex.launcher.cmbase.utils.TaskQueue;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.detail.data.DataLoader;
import com.telbenex.launcher.theme.base.detail.data.ListResult;
import com.telbenex.launcher.theme.base.detail.data.LoadManager;
import com.telbenex.launcher.theme.base.detail.data.LoadResult;
import com.telbenex.launcher.theme.base.report.StatsReporter;
import com.telbenex.launcher.theme.base.result.data.DataRequest;
import com.telbenex.launcher.theme.base.view.PreviewFrameLayout;
import com.telbenex.launcher.widget.LoadingDrawable;
import com.telbenex.launcher.widget.refresh.LoadMoreListView;
import com.telbenex.launcher.widget.refresh.RefreshConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the caller's view as a list header, followed by a "recommend" title and a paged list of
 * related themes for themeKey. It also handles clicks on the footer and on theme items.
 */
public class ThemeDetailListView implements View.OnClickListener {

    /**
     * The widget handed back to callers; this object stays reachable only through the listeners
     * and adapter it registers on that widget.
     */
    private LoadMoreListView refreshListView = null;
    private Context context = null;
    private ThemeListAdapter adapter;
    /**
     * The same list instance is given to the adapter; updateItems clears it on a replace and
     * passes it with the new data to adapter.updateItems.
     */
    private List items = new ArrayList();
    private View loadMoreView;
    private TextView loadMoreTips;
    private ProgressBar progressBar;
    private View noDataView;

    /**
     * Taken from the last ListResult. It stays false until the first load completes, so an early
     * onLoadMore only hides the footer.
     */
    private boolean hasMore = false;
    /**
     * Each field holds only the most recent callback of its kind, because every load creates a new
     * one.
     */
    private LoadCallback loadMoreLoader;
    private LoadCallback cacheLoader;
    /**
     * Time of the last tap that opened a store page, used by the one-second debounce in
     * onItemClick; 0 lets the first tap through.
     */
    private long lastClickTime = 0;
    /**
     * The package name of the root's context, used as the LoadManager key for caches and pages.
     */
    private String themeKey;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static View applyFullScreenBackground(View root, boolean canApply) {
        // Resets a static PreviewFrameLayout setting to false each time a list is built.
        PreviewFrameLayout.setRelativeTheme(false);
        WindowManager window = (WindowManager) root.getContext().getSystemService(
                Context.WINDOW_SERVICE);

        // setBackground exists from API 16. Older releases need setBackgroundDrawable.
        int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.JELLY_BEAN) {
            root.setBackground(loadBlurBackground(root.getContext()));
        } else {
            root.setBackgroundDrawable(loadBlurBackground(root.getContext()));
        }
        // Using the full display height as the minimum height keeps the background covering the
        // screen even when the content is short.
        root.setMinimumHeight(window.getDefaultDisplay().getHeight());

        // Only the list widget is returned, not the ThemeDetailListView itself.
        return new ThemeDetailListView(root, root.getContext().getPackageName()).refreshListView;
    }

    private static Drawable loadBlurBackground(Context ctx) {
        int resId = ctx.getResources().getIdentifier("blur_wallpaper", "drawable",
                ctx.getPackageName());
        // getIdentifier returns 0 when no drawable has this name, and callers then get a null
        // background.
        if (resId == 0) {
            return null;
        }
        return ctx.getResources().getDrawable(resId);
    }

    /**
     * DataRequest.init runs before initViews, which may already start a cache load.
     */
    private ThemeDetailListView(View root, String themeKey) {
        context = root.getContext();
        DataRequest.init(context);
        this.themeKey = themeKey;
        refreshListView = new LoadMoreListView(context);
        // Headers appear in the order added: the caller's root first, then the recommend title.
        refreshListView.getListView().addHeaderView(root);
        View header = createHeaderView();
        refreshListView.getListView().addHeaderView(header);
        initViews();
    }

    private View createHeaderView() {
        TextView titleView = new TextView(context);
        titleView.setText(R.Strings.theme_detial_recommend);

        titleView.setPadding(DimenUtils.dp2px(context, 14), DimenUtils.dp2px(context, 12), DimenUtils.dp2px(context, 16), DimenUtils.dp2px(context, 6));
        // A transparent background lets the blurred wallpaper show behind the title.
        titleView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        titleView.setTextColor(Color.argb(255, 255, 255, 255));
        titleView.setTextSize(15);

        return titleView;
    }

    /**
     * The footer views must be set up before the final step, because handleLoadResult and the load
     * callbacks toggle them.
     */
    private void initViews() {
        Drawable background = loadBlurBackground(context);
        // A null drawable from loadBlurBackground leaves the list without a background.
        refreshListView.setBackgroundDrawable(background);

        refreshListView.getListView().setDividerHeight(0);
        // Pull-to-refresh is off, so only load-more and cache loads change the list.
        refreshListView.setMode(RefreshConfig.Mode.DISABLED);
        refreshListView.setHeaderResizeEnabled(false);

        // Load-more stays enabled even when hasMore is false, because onLoadMore checks hasMore
        // itself.
        refreshListView.setCanLoadMore(true);

        refreshListView.getListView().setSelector(R.Color.transparent);
        refreshListView.setOnLoadListener(new LoadMoreListView.OnLoadListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // With no further pages, the footer indicators are hidden instead of issuing a
                // request.
                if (!hasMore) {
                    hideLoading();
                } else {
                    loadMore();
                }
            }
        });

        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean nearBottom = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // firstVisibleItem counts the two header views, so index 2 is the first adapter
                // row.
                if (firstVisibleItem < 2) {
                    nearBottom = false;
                } else if (firstVisibleItem == 2) {
                    if (!nearBottom) {
                    }
                    nearBottom = true;
                } else {
                    nearBottom = false;
                }
            }
        });

        loadMoreView = LayoutInflater.from(context).inflate(
                R.Layout.theme_detail_loadmore, null);

        progressBar = (ProgressBar) loadMoreView
                .findViewById(R.Ids.loadmore_progress);
        progressBar.setIndeterminateDrawable(new LoadingDrawable(context,
                3, 1));

        loadMoreTips = (TextView) loadMoreView
                .findViewById(R.Ids.loadmore_tips);
        // Both footer tips go to this class's onClick, which tells them apart by id.
        loadMoreTips.setOnClickListener(this);

        noDataView = loadMoreView.findViewById(R.Ids.nodata_tips);
        noDataView.setOnClickListener(this);

        refreshListView.setLoadMoreView(loadMoreView);

        // Passing this gives the adapter the click handler whose onClick handles the theme_item
        // ids.
        adapter = new ThemeListAdapter(context, items, this);
        adapter.setDataType("DATA_RELATIVE");
        refreshListView.setAdapter(adapter);
        // A result already held by LoadManager for this key is shown at once. Otherwise the cache
        // is loaded asynchronously.
        LoadResult loadResult = LoadManager.getInstance().getCache(themeKey);
        if (loadResult != null && loadResult.getItems() != null) {
            handleLoadResult(loadResult, false);
        } else {
            loadCache();
        }
    }

    private void loadMore() {
        // Paging is only requested once some items exist. An empty list goes through the cache
        // load instead.
        if (items != null && items.size() > 0) {
            // Tagged LoadMore, so its result is appended; LoadManager gets the same themeKey as
            // the cache load.
            loadMoreLoader = new LoadCallback(DataLoader.LoadType.LoadMore);
            LoadManager.getInstance().load(loadMoreLoader, DataLoader.LoadType.LoadMore, themeKey);
        }
    }

    private void loadCache() {
        // Tagged LoadCache, so its result replaces the list; the no-data retry in onClick also
        // comes through here.
        cacheLoader = new LoadCallback(DataLoader.LoadType.LoadCache);
        LoadManager.getInstance().load(cacheLoader, DataLoader.LoadType.LoadCache, themeKey);
    }

    /**
     * Remembers which load started the request, so the result is either appended or replaces the
     * list.
     */
    class LoadCallback implements DataLoader.DataCallback<LoadResult> {

        private final DataLoader.LoadType loadType;

        public LoadCallback(DataLoader.LoadType loadType) {
            this.loadType = loadType;
        }

        @Override
        public void onLoadFailed(JSONObject errorJSON, int errorNumber, final LoadResult result) {
            // A failed load does not change the list. An existing list keeps its "load more" tip,
            // and an empty one shows the no-data view, which retries the cache load when clicked.
            TaskQueue.post(0, new Runnable() {

                @Override
                public void run() {
                    // This runs on the main thread after the post, so it sees items as the last
                    // updateItems left them.
                    if (items.size() > 0) {
                        showLoadMoreTips();
                    } else {
                        showNoData();
                    }
                }
            });

        }

        @Override
        public void onLoadComplete(JSONObject resultJson, final LoadResult result) {
            // Posting to queue 0 runs the handling on the main looper, because the adapter and
            // views must only be changed there, whatever thread LoadManager calls back on.
            TaskQueue.post(0, new Runnable() {

                @Override
                public void run() {
                    // Only a load-more result appends. A cache result replaces the current items.
                    handleLoadResult(result, loadType == DataLoader.LoadType.LoadMore);
                }
            });

        }

    }

    /**
     * loadMore=true appends resultData to items, while false replaces them.
     */
    public void updateItems(List resultData, boolean loadMore) {
        // A non-paged result replaces the list, so the old items are dropped before merging.
        if (!loadMore) {
            items.clear();
        }

        // With nothing held and nothing new, the adapter is only refreshed so it shows the empty
        // list.
        if (items.size() == 0 && (resultData == null || resultData.size() == 0)) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.updateItems(items, resultData);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from initViews with LoadManager's cached result and from LoadCallback on the main
     * thread. It sets hasMore and the footer from the page flag, then hands the items to
     * updateItems.
     */
    private void handleLoadResult(LoadResult result, boolean loadMore) {

        ListResult res = null;
        if (result instanceof ListResult) {
            res = (ListResult) result;
        }

        hasMore = res.isHasMore();
        if (!hasMore) {
            hideLoading();
        } else {
            // A further page exists, so the spinner stays visible and the list's loading-more flag
            // is cleared after this page.
            showLoading();
            refreshListView.setLoadingMore(false);
        }
        updateItems(result.getItems(), loadMore);
    }

    /**
     * Each footer state sets all three indicators, so switching states never leaves two of them
     * visible.
     */
    private void showLoadMoreTips() {
        progressBar.setVisibility(View.GONE);
        loadMoreTips.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        loadMoreTips.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
    }

    private void showNoData() {
        progressBar.setVisibility(View.GONE);
        loadMoreTips.setVisibility(View.GONE);
        // Only the no-data state forces the footer container itself to be visible; the other
        // states leave loadMoreView's own visibility unchanged.
        loadMoreView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        loadMoreTips.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.Ids.loadmore_tips) {
            // The tap shows the spinner at once, and the load's success or failure callback later
            // sets the final footer state.
            progressBar.setVisibility(View.VISIBLE);
            loadMoreTips.setVisibility(View.GONE);
            loadMore();
        } else if (id == R.Ids.nodata_tips) {
            progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the footer's space while the cache is reloaded.
            noDataView.setVisibility(View.INVISIBLE);
            loadCache();
        } else if (id == R.Ids.theme_item_download_layout_left) {
            // Clicks on a download area are redirected to the inner button, whose tag holds the
            // ThemeInfo.
            v = v.findViewById(R.Ids.theme_download_left);
            onItemClick(v, true);
        } else if (id == R.Ids.theme_item_download_layout_right) {
            v = v.findViewById(R.Ids.theme_download_right);
            onItemClick(v, true);
        } else if (id == R.Ids.theme_item_download_layout_mid) {
            v = v.findViewById(R.Ids.theme_download_mid);
            onItemClick(v, true);
        } else if (id == R.Ids.theme_item_left
            || id == R.Ids.theme_item_right
            || id == R.Ids.theme_item_mid) {
            // Whole-cell taps pass the cell itself, whose tag is either a ViewHolder or a
            // ThemeInfo.
            onItemClick(v, false);
        }
    }

    /**
     * Finds the ThemeInfo behind the tapped view, opens its store page with source "_themeapk" and
     * reports the click. lastClickTime only advances when a page is actually opened.
     */
    private void onItemClick(View v, boolean isDownloadBtn) {
        // Ignore clicks arriving within a second of the last handled one
        if (Math.abs(lastClickTime - System.currentTimeMillis()) > 1000) {
            ThemeInfo info = null;
            if (isDownloadBtn) {
                info = (ThemeInfo) v.getTag();
            } else {
                Object tag = v.getTag();
                // A whole-row tag is a ViewHolder with three slots. Any id other than left or mid
                // selects the right slot.
                if (tag instanceof ThemeListAdapter.ViewHolder) {
                    ThemeListAdapter.ViewHolder holder = (ThemeListAdapter.ViewHolder) tag;
                    if (v.getId() == R.Ids.theme_item_left) {
                        info = holder.leftInfo;
                    } else if (v.getId() == R.Ids.theme_item_mid) {
                        info = holder.midInfo;
                    } else {
                        info = holder.rightInfo;
                    }
                } else if (tag instanceof ThemeInfo) {
                    info = (ThemeInfo) tag;
                }
            }
            if (info != null) {
                // The source is static in StoreUtils, so it also applies to any later two-argument
                // openDetails call elsewhere.
                StoreUtils.setSource("_themeapk");
                // info.getName() is used as the package id in the store details url.
                StoreUtils.openDetails(context, info.getName());
                StatsReporter.report(true, "beautify_theme_detail", "click",
                        "1",
                        "inlet", "2",
                        "context", "1");
                // The timestamp is taken after opening and reporting, so the debounce window
                // starts when the handling ends.
                lastClickTime = System.currentTimeMillis();
            }
        }
    }
}
