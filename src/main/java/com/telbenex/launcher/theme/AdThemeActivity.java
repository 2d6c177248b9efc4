/*
 * Picks a presenter when the activity is created and hands it the back-press decision, the preview
 * list, the detail setup and the data preparation. A video presenter is chosen when isVideoTheme
 * holds, otherwise the default one. The presenter is assigned before super.onCreate runs, and
 * every override here dereferences it. The activity also offers small checks that
 * ThemePresenter.showAdOrSkip combines to choose between ads and skipping them: network state, a
 * bundled asset and a file on disk.
 */
package com.telbenex.launcher.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.telbenex.launcher.theme.base.ThemeBaseActivity;
import com.telbenex.launcher.theme.base.view.ThemeDetail;
import com.neon.flowers.theme3d.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AdThemeActivity extends ThemeBaseActivity {

    private ThemePresenter presenter;

    @Override
    public void onBackPressed() {
        // The presenter may consume the press, for example by showing a fallback, in which case
        // the activity stays open.
        if (getPresenter().allowsBackPress()) {
            super.onBackPressed();
        }
    }

    private ThemePresenter getPresenter() {
        return presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isVideoTheme()) {
            presenter = new VideoThemePresenter(this);
        } else {
            presenter = new ThemePresenterDefault(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List getThemeItems() {
        return getPresenter().getPreviews();
    }

    // Returns whether a network connection is available or being established.
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so that case reports
        // false.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    protected String getThemeId() {
        return getPackageName();
    }

    @Override
    protected String getThemeKey() {
        // ThemePresenter.showAdOrSkip passes this key to ThemeSessionController.
        return "YOUR_AD_POSITION_ID";
    }

    @Override
    protected int getThemeIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    protected void initThemeViews() {
        getPresenter().initDetail();
    }

    // Returns whether the given file name exists at the root of the assets.
    public boolean hasAsset(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        AssetManager assets = getAssets();
        try {
            // Listing "" returns only top-level entries, so a name inside a subfolder never
            // matches.
            String[] list = assets.list("");
            for (int i = 0; i < list.length; i++) {
                if (name.equals(list[i])) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A listing failure is logged and the method falls through to false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Package-private so that ThemePresenter.initDetail can take the detail view the base activity
     * holds.
     */
    ThemeDetail getThemeDetail() {
        return themeDetail;
    }

    @Override
    protected void initThemeData() {
        getPresenter().onPrepare();
    }

    // Returns whether a file exists at the given path.
    public boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }
}
