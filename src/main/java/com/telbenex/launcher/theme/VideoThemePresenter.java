/*
 * Prepares a video theme. onPrepare sets the host's themeUri from an optional raw "video" resource
 * and loads the dialog background. The preview list is always empty, and initDetail calls
 * showAdOrSkip only when the parent call has produced themeDetail.
 */
package com.telbenex.launcher.theme;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

class VideoThemePresenter extends ThemePresenter {

    VideoThemePresenter(AdThemeActivity host) {
        super(host);
    }

    @Override
    public void onPrepare() {
        // getIdentifier returns 0 for a missing resource, so the video is optional. The
        // transit_background drawable is not checked and must exist.
        int videoId = activity.getResources().getIdentifier("video", "raw", activity.getPackageName());
        if (videoId > 0) {
            activity.themeUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + videoId);
        }

        int bgId = activity.getResources().getIdentifier("transit_background", "drawable", activity.getPackageName());
        activity.dialogBackground = activity.getResources().getDrawable(bgId);
    }

    @Override
    public List getPreviews() {
        return new ArrayList();
    }

    @Override
    public void initDetail() {
        super.initDetail();
        if (themeDetail != null) {
            showAdOrSkip();
        }
    }
}
