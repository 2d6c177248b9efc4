/*
 * Activity that shows a paged list of theme results laid out in rows of three, with a close
 * button, an optional privacy entry and a retry view on error. onCreate starts a cached load of
 * the "DATA_HOT" list through ThemeListLoader. DataCallback receives the parsed page or the
 * failure, hands the work to TaskQueue, and feeds the items into bindItems, which builds rows and
 * assigns priorities while pageOffset tracks the row count. Reaching the bottom of the list
 * triggers loadMore, whose result is appended. A home-key broadcast, the close button or back
 * finishes the activity, and the last two may first relaunch the theme service's home screen.
 */
package com.telbenex.launcher.theme.base.result;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.telbenex.launcher.cmbase.utils.CmAdInit;
import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.cmbase.utils.TaskQueue;
import com.telbenex.launcher.theme.ad.NativeAdLoader;
import com.telbenex.launcher.theme.base.PrivacyConsentActivity;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.report.StatsReporter;
import com.telbenex.launcher.theme.base.result.data.DataRequest;
import com.telbenex.launcher.theme.base.result.data.ItemPageResult;
import com.telbenex.launcher.theme.base.result.data.PageResult;
import com.telbenex.launcher.theme.base.result.data.ThemeListLoader;
import com.telbenex.launcher.theme.base.view.EuropePrivacyDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ThemeResultActivity extends Activity implements View.OnClickListener,
        ThemeResultRecycleView.LoadMoreListener {

    /**
     * Package named by the launching intent, or null if the extra is absent; used both for the
     * version check and as the target of the home intent.
     */
    private String themeServicePackage;
    /**
     * Icon resource from the intent, -1 when absent; it is handed to the privacy dialog.
     */
    private int themeIcon = -1;
    /**
     * Callback reused for the initial cache load and for retries, which switch its type to
     * Refresh.
     */
    private DataCallback loadRequest;
    /**
     * Created on the first loadMore and reused for every later page.
     */
    private DataCallback loadMoreRequest;
    private SharedPreferences prefs;

    private ResultAdapter adapter;
    /**
     * Rows of type ResultAdapter.ResultRow that are handed to the adapter; bindItems is the only
     * method here that writes to the list.
     */
    private List items = new ArrayList<>();
    /**
     * Updated from every parsed item page, and from failed non-load-more results that still carry
     * a page.
     */
    protected boolean hasNextPage = false;
    /**
     * Number of rows already built, a partly filled last row included; bindItems uses it as the
     * base for the priorities of new rows.
     */
    protected int pageOffset = 0;

    private ThemeResultRecycleView recycleView;

    private View appliedSuccessLayout;

    private ImageView europePolicyView;
    private ImageView closeView;

    private ViewStub errorViewStub;
    private ImageView retryView;

    private EuropePrivacyDialog policyDialog;

    //当按下HOME键时调用关闭，主要用于判断系统中已安装二个桌面时，选择其它桌面跳出时调用关闭
    private HomeKeyReceiver homeKeyReceiver;

    /**
     * Relaunches home only when the theme service package has a version code of at least 10800; an
     * older or missing package skips the relaunch.
     */
    private void goHomeIfVersionOk() {
        if (isAppVersionAtLeast(10800)) {
            launchHome();
        }
    }

    /**
     * Builds a home intent limited to the theme service package when that package is set; any
     * exception from startActivity, such as no matching activity, is swallowed.
     */
    private void launchHome() {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_HOME);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        launchIntent
                .addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            launchIntent.setPackage(themeServicePackage);
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Any exception from the package lookup yields false.
     */
    private boolean isAppVersionAtLeast(int versionCode) {
        try {
            return getPackageManager().getPackageInfo(themeServicePackage, 0).versionCode >= versionCode;
        } catch (Exception e) {
            // package not installed
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views, and initData must run before
        // initViews because the privacy dialog created there reads themeIcon.
        setContentView(R.Layout.theme_result_view);
        initData();
        initViews();
        registerHomeKeyReceiver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.exit(0);
        unregisterHomeKeyReceiver(this);
        NativeAdLoader.INSTANCE.clear();
    }

    /**
     * Finishes the page when the system closes dialogs because of the home key or the assist
     * gesture; other reasons and the screen-off action cause no change.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))) {
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason)) {
                    finish();
                } else if ("assist".equals(reason)) {
                    finish();
                }
            }
        }
    }

    private void registerHomeKeyReceiver(Context context) {
        // The null check keeps a second call from registering another receiver.
        if (homeKeyReceiver == null) {
            homeKeyReceiver = new HomeKeyReceiver();
            final IntentFilter homeFilter = new IntentFilter();
            homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(homeKeyReceiver, homeFilter);
        }
    }

    private void unregisterHomeKeyReceiver(Context context) {
        if (null != homeKeyReceiver) {
            context.unregisterReceiver(homeKeyReceiver);
        }
    }

    private void showErrorView() {
        // The stub is inflated only once. Later callers show it again by setting the stub's
        // visibility, which ViewStub forwards to the inflated view.
        if (errorViewStub == null) {
            errorViewStub = (ViewStub) findViewById(R.Ids.theme_result_error_view);
            errorViewStub.inflate();
            retryView = (ImageView) findViewById(R.Ids.theme_result_retry_view);
            retryView.setOnClickListener(this);
        }
    }

    private void createPolicyDialog() {
        policyDialog = new EuropePrivacyDialog(this);
        // Reads themeIcon, so this must run after initData.
        policyDialog.setThemeInfo(themeIcon, getString(R.Strings.app_name));
    }

    private void initViews() {
        appliedSuccessLayout = findViewById(R.Ids.theme_result_applied_success_layout);
        recycleView = (ThemeResultRecycleView) findViewById(R.Ids.theme_result_recycle_view);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // The custom view needs both the manager and the adapter before it scrolls, because its
        // scroll handler uses them without null checks.
        recycleView.setManager(manager);
        adapter = new ResultAdapter(this);
        recycleView.setResultAdapter(adapter);
        recycleView.setLoadMoreListener(this);

        europePolicyView = (ImageView) findViewById(R.Ids.theme_result_europe_policy_view);
        europePolicyView.setOnClickListener(this);
        closeView = (ImageView) findViewById(R.Ids.theme_result_close_view);
        closeView.setOnClickListener(this);
        // The policy entry and its dialog exist only in the Europe region; elsewhere policyDialog
        // stays null and the hidden entry's click branch does nothing.
        if (CmUtils.isEuropeRegion(this)) {
            europePolicyView.setVisibility(View.VISIBLE);
            createPolicyDialog();
        }
    }

    private void initData() {
        CmAdInit.init(this);
        DataRequest.init(this);

        // The first request reads the cache; its callback is kept so that a retry can reuse it
        // with a different type.
        loadRequest = new DataCallback(DataRequest.RequestType.LoadCache);
        ThemeListLoader.getInstance().load("DATA_HOT", loadRequest,
                DataRequest.RequestType.LoadCache, null);
        // These prefs are read on a policy-entry click to choose between the consent screen and
        // the dialog.
        prefs = getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE);

        Intent i = getIntent();
        themeIcon = i.getIntExtra("intent_theme_icon", -1);
        themeServicePackage = i.getStringExtra("intent_theme_service");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goHomeIfVersionOk();
        // Reports a click code and the number of items the adapter has shown, then finishes.
        ResultStats.reportClick("5");
        ResultStats.reportLine("" + adapter.getShownCount());
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Close works like back: an optional home relaunch, then click and shown-count stats with
        // its own click code, then finish.
        if (id == R.Ids.theme_result_close_view) {
            goHomeIfVersionOk();
            ResultStats.reportClick("4");
            ResultStats.reportLine("" + adapter.getShownCount());
            finish();
        } else if (id == R.Ids.theme_result_retry_view) {
            // Retry hides the error view and reloads with the same callback switched to Refresh,
            // so a failure comes back through the non-load-more path and rebuilds the list.
            errorViewStub.setVisibility(View.GONE);
            if (loadRequest != null) {
                loadRequest.setRequestType(DataRequest.RequestType.Refresh);
                ThemeListLoader.getInstance().load("DATA_HOT", loadRequest,
                        DataRequest.RequestType.Refresh, null);
            }
        } else if (id == R.Ids.theme_result_europe_policy_view) {
            if (CmUtils.isEuropeRegion(this)) {
                // Once the consent flag is set, the entry sends two stats events and opens the
                // full consent screen; until then it shows the dialog if it is not already
                // visible.
                if (prefs.getBoolean("isAgreeEuropeUnionProtocol",
                        false)) {
                    // 欧盟用户协议弹窗点击统计
                    StatsReporter.report(true, "beautify_privacy", "showcase", "0",
                            "place", "2", "click", "0");
                    // 换肤结果页点击统计
                    StatsReporter.report(true,
                            "beautify_theme_result", "click", "6");
                    Intent intent = new Intent(this, PrivacyConsentActivity.class);
                    intent.putExtra("from", "from_result");
                    startActivity(intent);
                } else if (policyDialog != null && !policyDialog.isShowing()) {
                    policyDialog.show();
                }
            } else {
                // policyDialog is created only when the Europe check passes in initViews, so
                // outside Europe this is a no-op.
                if (policyDialog != null && !policyDialog.isShowing()) {
                    policyDialog.show();
                }
            }
        }
    }

    @Override
    public void onScrollStarted() {
        // Hides the applied-success banner; the list view reports only the first drag.
        hideAppliedSuccess();
    }

    @Override
    public void onReachBottom() {
        // Called on each scroll event while the last item is fully visible.
        loadMore();
    }

    private void hideAppliedSuccess() {
        if (appliedSuccessLayout != null) {
            appliedSuccessLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Also called by the footer's retry tap. Each call starts a LoadMore request with the shared
     * callback, and results arrive in DataCallback.
     */
    public void loadMore() {
        if (loadMoreRequest == null) {
            loadMoreRequest = new DataCallback(DataRequest.RequestType.LoadMore);
        }
        ThemeListLoader.getInstance().load("DATA_HOT", loadMoreRequest,
                DataRequest.RequestType.LoadMore, null);
    }

    // Groups items into rows of three; an item's priority is (row number) * 10 + column.
    protected boolean bindItems(List newItems, boolean append) {
        // With append false the list is rebuilt from scratch, and a null or empty page shows
        // the error view and returns false. With true the rows are appended, and newItems must be
        // non-null and non-empty, which appendItems checks.
        if (!append) {
            // A rebuild restarts row numbering, so the first row gets priorities 11, 12 and 13.
            pageOffset = 0;
            items.clear();
            if (newItems == null || newItems.size() == 0) {
                adapter.notifyDataSetChanged();
                showErrorView();
                errorViewStub.setVisibility(View.VISIBLE);
                ResultStats.reportShowResult("0");
                return false;
            } else {
                ResultStats.reportShowResult("1");
            }
        }

        // The last row can be partial only after an earlier bind left a remainder; its left item
        // then sets the priorities of the items that fill it.
        ResultAdapter.ResultRow lastRow = null;
        if (items.size() > 0) {
            lastRow = (ResultAdapter.ResultRow) items.get(items.size() - 1);
        }
        // A partly filled last row is topped up first by taking items off the front of newItems,
        // which changes the caller's list. This happens while new items remain, and each item takes
        // the left item's priority plus its column offset.
        if (lastRow != null && lastRow.getMid() == null && newItems.size() > 0) {
            ResultItem mid = (ResultItem) newItems.remove(0);
            mid.setPriority(lastRow.getLeft().getPriority() + 1);
            lastRow.setMid(mid);
        }

        if (lastRow != null && lastRow.getRight() == null && newItems.size() > 0) {
            ResultItem right = (ResultItem) newItems.remove(0);
            right.setPriority(lastRow.getLeft().getPriority() + 2);
            lastRow.setRight(right);
        }

        int i;
        // Full rows take consecutive row numbers after pageOffset. With pageOffset 2 and 7
        // remaining items, i runs 0 and 1, giving rows 3 and 4 with priorities 31 to 33 and 41 to
        // 43.
        for (i = 0; i < newItems.size() / 3; i++) {
            ResultItem left = (ResultItem) newItems.get(i * 3);
            left.setPriority((pageOffset + i + 1) * 10 + 1);

            ResultItem mid = (ResultItem) newItems.get(i * 3 + 1);
            mid.setPriority((pageOffset + i + 1) * 10 + 2);

            ResultItem right = (ResultItem) newItems.get(i * 3 + 2);
            right.setPriority((pageOffset + i + 1) * 10 + 3);

            ResultAdapter.ResultRow row = new ResultAdapter.ResultRow(left, mid, right);
            items.add(row);
        }

        // Continuing that example, 7 % 3 is 1, so the seventh item starts row 5 with priority (2 +
        // (7 + 2) / 3) * 10 + 1 = 51, and pageOffset becomes 2 + 2 + 1 = 5.
        int rem = newItems.size() % 3;
        ResultAdapter.ResultRow row = null;
        if (rem != 0) {
            if (rem == 1) {
                ResultItem left = (ResultItem)
                        newItems.get(newItems.size() - 1);
                left.setPriority(
                        (pageOffset + (newItems.size() + 2) / 3) * 10 + 1);
                row = new ResultAdapter.ResultRow(left, null, null);
            } else if (rem == 2) {
                ResultItem left = (ResultItem)
                        newItems.get(newItems.size() - 2);
                // (size + 1) / 3 counts the full rows plus the partial one. For 5 items it is 2,
                // so the pair lands in row pageOffset + 2, right after the single full row.
                left.setPriority(
                        (pageOffset + (newItems.size() + 1) / 3) * 10 + 1);
                ResultItem mid = (ResultItem)
                        newItems.get(newItems.size() - 1);
                mid.setPriority(
                        (pageOffset + (newItems.size() + 1) / 3) * 10 + 2);
                row = new ResultAdapter.ResultRow(left, mid, null);
            }

            items.add(row);
            pageOffset = pageOffset + i + 1;
        } else {
            pageOffset = pageOffset + i;
        }

        // notifyDataSetChanged refreshes every row, the topped-up last row included.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Null or empty pages are dropped without touching the list or pageOffset. The parameter
     * shadows the field, and bindItems still writes to the field.
     */
    private boolean appendItems(List items) {
        if (items == null || items.size() == 0) {
            return false;
        }

        return bindItems(items, true);
    }

    /**
     * Receives the results for one request type. The type is fixed per instance, except that a
     * retry switches the initial callback to Refresh. Both paths hand their work to TaskQueue.post
     * before touching views and skip it once the activity is finishing.
     */
    class DataCallback implements DataRequest.ResultCallback<PageResult>
    {
        private DataRequest.RequestType requestType;

        public DataCallback(DataRequest.RequestType type)
        {
            this.requestType = type;
        }

        public void setRequestType(DataRequest.RequestType type)
        {
            this.requestType = type;
        }

        public void onLoadFailed(final JSONObject json, final int statusCode,
                final PageResult result)
        {
            TaskQueue.post(0, new Runnable()
            {
                public void run()
                {
                    if (ThemeResultActivity.this.isFinishing()) {
                        return;
                    }

                    // A load-more result only marks the footer as failed and keeps the row base;
                    // other types reset it and rebuild the list, where a null or empty result
                    // shows the error view.
                    if (requestType == DataRequest.RequestType.LoadMore) {
                        adapter.showLoadMoreError();
                    } else {
                        pageOffset = 0;
                        if (result != null) {
                            // hasNextPage keeps its previous value when no result is given.
                            hasNextPage = result.hasNextPage();
                        }
                        bindItems(result == null ? null : result.getItems(),
                                false);
                    }

                }
            });
        }

        public void onPageParsed(final JSONObject json, final PageResult result) {
            // A null page goes down the failure path with status 0, so for non-load-more types it
            // ends in the error view.
            if (result == null) {
                onLoadFailed(json, 0, null);
                return;
            }

            TaskQueue.post(0, new Runnable()
            {
                public void run() {
                    if (ThemeResultActivity.this.isFinishing()) {
                        return;
                    }

                    // Pages of other PageResult types are ignored, which leaves the list and
                    // footer as they were.
                    if ((result instanceof ItemPageResult)) {
                        ItemPageResult pr = (ItemPageResult) result;
                        hasNextPage = pr.hasNextPage();

                        if (requestType == DataRequest.RequestType.LoadMore) {
                            // The footer is hidden before appending when the page reports that no
                            // further page follows.
                            if (!hasNextPage) {
                                adapter.hideLoadMore();
                            }

                            appendItems(pr.getItems());
                        } else {
                            // A first or refreshed page puts the footer back into its loading
                            // state and rebuilds the list from scratch.
                            adapter.showLoadMore();
                            bindItems(pr.getItems(), false);
                        }
                    }
                }
            });
        }
    }
}
