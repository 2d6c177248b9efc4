/*
 * Default presenter that builds its drawable lists from resources looked up by name in the app's
 * own package. getPreviews supplies the single launcher preview. initDetail extends the base setup
 * by giving the detail view a background list and a preview list, then starting the ad-or-skip
 * decision. Low-end devices get fewer drawables: no extra previews and only the resolved
 * background.
 */
package com.telbenex.launcher.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telbenex.base.common.BackgroundResolver;
import com.telbenex.launcher.cmbase.utils.CmUtils;

import java.util.ArrayList;
import java.util.List;

class ThemePresenterDefault extends ThemePresenter {

    private final Context context;

    ThemePresenterDefault(AdThemeActivity activity) {
        super(activity);
        this.context = activity;
    }

    /**
     * On low-end devices the list is empty. Otherwise it holds the two page previews, plus the
     * contacts preview only when getIdentifier finds that resource, since a missing one yields 0.
     */
    private List loadPreviewPages() {
        List ret = new ArrayList();
        if (!CmUtils.isLowEndDevice(this.activity)) {
            int preview1Id = this.activity.getResources().getIdentifier(
                "preview_page0", "drawable", this.activity.getPackageName());

            int preview2Id = this.activity.getResources().getIdentifier(
                "preview_page1", "drawable", this.activity.getPackageName());
            Drawable previewDrawable1 = this.activity.getResources().getDrawable(preview1Id);
            Drawable previewDrawable2 = this.activity.getResources().getDrawable(preview2Id);
            ret.add(previewDrawable1);
            ret.add(previewDrawable2);

            int contactsId = this.activity.getResources()
                    .getIdentifier("contacts_preview", "drawable", this.activity.getPackageName());
            if(contactsId > 0) {
                Drawable previewDrawable = this.activity.getResources().getDrawable(contactsId);
                ret.add(previewDrawable);
            }
        }
        return ret;
    }

    /**
     * The resolved background comes first when its id is positive, then the preview background
     * unless the device is low-end. Example: a low-end device with background id 0 gets an empty
     * list.
     */
    private List loadBackgroundPages() {
        List ret = new ArrayList();
        int backgroundId = BackgroundResolver.getBackgroundResId(this.activity);
        if(backgroundId > 0) {
            Drawable background = this.activity.getResources().getDrawable(backgroundId);
            ret.add(background);
        }
        if (!CmUtils.isLowEndDevice(this.activity)) {
            int previewId = this.activity.getResources().getIdentifier(
                "preview_background", "drawable", this.activity.getPackageName());
            Drawable previewDrawable = this.activity.getResources().getDrawable(previewId);
            ret.add(previewDrawable);
        }
        return ret;
    }

    @Override
    public List getPreviews() {
        List ret = new ArrayList();
        int previewId = this.activity.getResources().getIdentifier("launcher_preview1",
            "drawable", this.activity.getPackageName());

        Drawable previewDrawable = this.activity.getResources().getDrawable(previewId);
        ret.add(previewDrawable);

        return ret;
    }

    @Override
    public void initDetail() {
        super.initDetail();
        // A null detail view skips both the page data and the ad flow.
        if (this.themeDetail != null) {
            this.themeDetail.setPageData(loadBackgroundPages(), loadPreviewPages());
            // Runs last because showAdOrSkip uses the themeDetail set in super.initDetail.
            showAdOrSkip();
        }
    }

}
