/*
 * launch stores the tracker and bitmaps in static fields and starts the activity, and onCreate
 * reads them back. Without a tracker the card closes at once. Either button finishes it, and the
 * install button first fires click tracking and opens the click-through.
 */
package com.cmcm.picks.internal.vastvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.adsdk.R;

/**
 * The end card after a rewarded video: the companion image, icon, title and description, and a
 * button that opens the ad's click-through. Its data travels in static fields, as the player's.
 */
public class VideoAdDetailActivity extends Activity implements View.OnClickListener {
    private static AdTracker adTracker;
    private static Bitmap image;
    private static Bitmap icon;

    public static void launch(Context context, AdTracker tracker, Bitmap image, Bitmap icon) {
        adTracker = tracker;
        VideoAdDetailActivity.image = image;
        VideoAdDetailActivity.icon = icon;
        Intent intent = new Intent(context, VideoAdDetailActivity.class);
        // NEW_TASK lets a context that is not an activity start this card.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cm_activity_video_detail);
        // The static fields hold a tracker only if launch ran in this process, so otherwise there
        // is nothing to show.
        if (adTracker == null) {
            finish();
            return;
        }
        VastModel model = adTracker.getVastModel();
        ((TextView) findViewById(R.id.tv_title)).setText(model.getAdTitle());
        ((TextView) findViewById(R.id.tv_des)).setText(model.getDescription());
        // A missing bitmap leaves the layout's default image in place.
        if (image != null) {
            ((ImageView) findViewById(R.id.iv_coverimage)).setImageBitmap(image);
        }
        if (icon != null) {
            ((ImageView) findViewById(R.id.iv_icon)).setImageBitmap(icon);
        }
        findViewById(R.id.vast_install).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vast_install) {
            // This activity is the context the resolved url is later opened from.
            adTracker.trackClick(this);
        }
        // Every click, on install or close, ends the card.
        finish();
    }
}
