/*
 * Walks the ad flow step by step. Each asynchronous step writes its answer into one slot of got,
 * and await polls the main looper until that slot fills: slot 0 takes the loaded ad, slot 1 the
 * resolved click url, slot 2 the cached video path. The video step parses the ad's VAST document,
 * caches the chosen file and registers its length with Robolectric's media player. It then
 * launches the rewarded player and builds both that activity and the end card from the intents
 * they record, printing each result along the way.
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.widget.TextView;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.R;
import com.cmcm.picks.PicksAd;
import com.cmcm.picks.PicksLoader;
import com.cmcm.picks.internal.UrlResolver;
import com.cmcm.picks.internal.vastvideo.AdTracker;
import com.cmcm.picks.internal.vastvideo.IncentiveVideoPlayActivity;
import com.cmcm.picks.internal.vastvideo.VastModel;
import com.cmcm.picks.internal.vastvideo.VideoAdDetailActivity;
import com.cmcm.picks.internal.vastvideo.cache.VideoCache;
import com.cmcm.util.HttpHelper;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.stubs.server.PicksServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's picks example, run under Robolectric against the local picks server: an ad loads,
 * its click url resolves to a store url, and the rewarded video of position 1003 plays to its end card.
 */
@RunWith(RobolectricTestRunner.class)
public class PicksExample {
    private final Object[] got = new Object[3];

    @Test
    public void run() throws Exception {
        PicksServer server = new PicksServer();
        server.start();
        final Context context = TestApp.app();
        CMAdManager.applicationInit(context);
        // The url is committed synchronously before the first load is made.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("picks_server_url", server.url()).commit();

        PicksAd ad = load("1001");
        System.out.println("Ad loaded: " + ad.getAd().getTitle() + ", click url " + ad.getAd().getClickUrl());
        new UrlResolver(ad.getAd().getClickUrl(), new UrlResolver.ResolveCallback() {
            public void onResolved(String url) {
                got[1] = url;
            }
        }).resolve();
        await(1);
        System.out.println("Click url resolves to: " + got[1]);

        PicksAd video = load("1003");
        // The VAST document is fetched on the test thread through HttpHelper.getString and parsed
        // against the loaded ad.
        VastModel model = VastModel.parse(HttpHelper.getString(video.getAd().getVastUrl()), video.getAd());
        VideoCache.init(context);
        VideoCache.cacheVideo(model.getVideoUrl(context), new VideoCache.CacheCallback() {
            public void onCached(String path) {
                got[2] = path;
            }
        });
        await(2);
        System.out.println("Video " + model.getVideoUrl(context) + " cached at " + got[2]);
        // Robolectric plays what is registered for a file: here a 10 s video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) got[2]), new ShadowMediaPlayer.MediaInfo(10000, 0));
        IncentiveVideoPlayActivity.launch(context, new AdTracker(model));

        // Robolectric records a started activity's intent without creating the activity, so the
        // test builds the player from that intent; setup takes it through create, start and
        // resume.
        Activity player = Robolectric.buildActivity(IncentiveVideoPlayActivity.class,
                shadowOf(TestApp.app()).getNextStartedActivity()).setup().get();
        TextureView view = player.findViewById(R.id.video_full_screen);
        // No display exists under Robolectric, so the test itself calls the TextureView's listener
        // with a 320 by 470 surface.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        // 11000 ms of looper time covers the 10 s video with a second to spare.
        TestApp.idle(11000);
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        System.out.println("Video played to its end, then opened " + next.getComponent().getShortClassName());
        Activity endCard = Robolectric.buildActivity(VideoAdDetailActivity.class, next).setup().get();
        System.out.println("End card: "
                + ((TextView) endCard.findViewById(R.id.tv_title)).getText() + " - "
                + ((TextView) endCard.findViewById(R.id.tv_des)).getText());
        System.out.println("Server requests: " + server.requests());
        server.stop();
    }

    private PicksAd load(String posId) throws Exception {
        // Clearing the slot first keeps an earlier ad from ending the wait at once; on failure the
        // slot stays null, and load returns null once await gives up.
        got[0] = null;
        PicksLoader loader = new PicksLoader(posId);
        loader.setAdLoadListener(new PicksLoader.AdLoadListener() {
            public void onAdLoaded(PicksAd ad) {
                got[0] = ad;
            }

            public void onFailed(int errorCode) {
                System.out.println("No ad for " + posId + ": " + errorCode);
            }
        });
        loader.load();
        await(0);
        return (PicksAd) got[0];
    }

    private void await(int slot) throws Exception {
        // At most 500 idle rounds; await returns without error when the slot stays empty.
        for (int i = 0; i < 500 && got[slot] == null; i++) {
            TestApp.idle(0);
        }
    }
}
