/*
 * Covers the video-ad path end to end against a local PicksServer. videoAd loads position 1003,
 * parses its VAST, caches the chosen file and registers a 4 s length for it, then returns a fresh
 * AdTracker with heard cleared. Tests launch IncentiveVideoPlayActivity or
 * FullScreenVideoActivity, which only records an intent; start builds the activity from that
 * intent and hands its TextureView a surface. TestApp.idle moves looper time forward, heard
 * collects listener events as text, and tracked reads the server's request log for tracking hits.
 * waitFor, nextStarted and tracked all give up after 500 rounds.
 */
package com.cmcm.picks.internal.vastvideo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.R;
import com.cmcm.picks.PicksAd;
import com.cmcm.picks.PicksLoader;
import com.cmcm.picks.internal.vastvideo.cache.VideoCache;
import com.cmcm.util.HttpHelper;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.stubs.server.PicksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VastVideoTest {
    private final Application app = TestApp.app();
    private final PicksServer server = new PicksServer();
    /**
     * A synchronized list, so an add and a read from different threads never interleave inside the
     * list.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        server.start();
        CMAdManager.applicationInit(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("picks_server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void waitFor(int count) throws Exception {
        // Waits for the list size, not for a particular entry: videoAd waits for 1 after loading
        // and 2 after caching.
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            TestApp.idle(0);
        }
    }

    /** The README's way to a video ad: load position 1003, parse its VAST, cache the video, track it. */
    private AdTracker videoAd() throws Exception {
        PicksLoader loader = new PicksLoader("1003");
        final PicksAd[] loaded = new PicksAd[1];
        loader.setAdLoadListener(new PicksLoader.AdLoadListener() {
            @Override
            public void onAdLoaded(PicksAd ad) {
                loaded[0] = ad;
                heard.add("loaded");
            }

            @Override
            public void onFailed(int errorCode) {
                heard.add("failed " + errorCode);
            }
        });
        loader.load();
        waitFor(1);
        VastModel model = VastModel.parse(HttpHelper.getString(loaded[0].getAd().getVastUrl()), loaded[0].getAd());
        VideoCache.init(app);
        VideoCache.cacheVideo(model.getVideoUrl(app), new VideoCache.CacheCallback() {
            @Override
            public void onCached(String path) {
                heard.add("cached");
                // Registering inside the callback uses the real cached path, so Robolectric's
                // media player reports 4000 ms for exactly that file.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
            }
        });
        waitFor(2);
        // Cleared so that each test's heard holds only its own events.
        heard.clear();
        return new AdTracker(model);
    }

    private void listen() {
        // The listener is set through a static method before launch, so the next player activity
        // reports to it.
        IncentiveVideoPlayActivity.setListener(new VideoAdListener() {
            public void onShow() { heard.add("show"); }
            public void onClick() { heard.add("click"); }
            public void onClose() { heard.add("close"); }
            public void onError(String reason) { heard.add("error " + reason); }
        });
    }

    /** Starts the activity that was asked for and gives its video view a surface, as the display would. */
    private <T extends Activity> ActivityController<T> start(Class<T> type, int videoId) {
        // setup runs create, start and resume; the surface is handed over afterwards because no
        // display exists to do it.
        ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
        TextureView video = controller.get().findViewById(videoId);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        return controller;
    }

    private Intent nextStarted() throws Exception {
        // peek polls without taking the intent; get then removes it, so the next call sees the one
        // after.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            TestApp.idle(0);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** The tracking urls the server has heard, sorted, once {@code count} have come (5 s at most). */
    private List<String> tracked(int count) throws Exception {
        List<String> events = new ArrayList<String>();
        for (int i = 0; i < 500 && events.size() < count; i++) {
            // Sleeps 10 ms between rounds instead of idling the looper, for about 5 s at most; the
            // list is rebuilt from the whole log each round.
            Thread.sleep(i == 0 ? 0 : 10);
            events.clear();
            for (String request : server.requests()) {
                if (request.startsWith("/track/")) {
                    // substring(7) drops the seven characters of /track/, leaving the event name.
                    events.add(request.substring(7));
                }
            }
        }
        Collections.sort(events);
        return events;
    }

    @Test
    public void wrapperIsFollowedToInlineAdAndVideoFitsScreen() throws Exception {
        AdTracker tracker = videoAd();
        VastModel model = tracker.getVastModel();

        assertEquals("Neon Garden", model.getAdTitle());
        assertEquals("Grow a neon garden on your home screen.", model.getDescription());
        assertEquals(server.url() + "/click/1", model.getClickThrough());
        assertEquals(server.url() + "/img/icon.png", model.getIconUrl());
        assertEquals("1003-1", model.getAd().getId());
        assertEquals(2, model.getMediaFiles().size());
        VastModel.CompanionAds companion = (VastModel.CompanionAds) model.getCompanionAds().get(0);
        assertEquals(300, companion.getAdWidth());
        assertEquals("[" + server.url() + "/img/cover.png]", companion.getStaticResources().toString());
        // START holds the wrapper's url before the inline ad's, so both get reported.
        assertEquals("[" + server.url() + "/track/wrapper-start, " + server.url() + "/track/start]",
                model.getReportEventUrls().get(AdTracker.TrackingEvent.START).toString());
        // The default 320x470 screen is nearer 640x360 than 1280x720.
        assertEquals(server.url() + "/video/tiny.mp4?size=360p", model.getVideoUrl(app));
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
        // After the qualifier change to 1280 by 720, pickBestVideoUrl chooses the 720p file.
        assertEquals(server.url() + "/video/tiny.mp4?size=720p", model.pickBestVideoUrl(app));
        // Only tracking turned on reports the ad
        model.setAdTracking(false);
        model.setAdTracking(true);
        int reports = 0;
        // Exactly one Infoc log line starts with the ad's id: turning tracking off did not report,
        // and turning it on reported once.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Infoc")) {
            reports += item.msg.startsWith("ad 1003-1 ") ? 1 : 0;
        }
        assertEquals(1, reports);
    }

    @Test
    public void rewardedVideoPlaysWithTrackingAndOpensEndCard() throws Exception {
        AdTracker tracker = videoAd();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        listen();
        assertTrue(IncentiveVideoPlayActivity.launch(app, tracker));
        ActivityController<IncentiveVideoPlayActivity> controller =
                start(IncentiveVideoPlayActivity.class, R.id.video_full_screen);
        Activity activity = controller.get();
        TestApp.idle(500);
        ProgressBar progress = activity.findViewById(R.id.video_full_screen_progress);
        // After 500 ms the bar's max equals the registered 4000 ms length and some progress has
        // been made, while close is still hidden.
        assertEquals(4000, progress.getMax());
        assertTrue(progress.getProgress() > 0);
        View close = activity.findViewById(R.id.vast_img_close_portrait);
        assertEquals(View.GONE, close.getVisibility());

        // Two volume taps give mute and then unmute; learn more reports a click and opens the
        // store url.
        activity.findViewById(R.id.vast_img_volume_portrait).performClick();
        activity.findViewById(R.id.vast_img_volume_portrait).performClick();
        activity.findViewById(R.id.learn_more_portrait).performClick();
        assertEquals("market://details?id=com.example.neongarden", nextStarted().getDataString());
        // Menu pauses the video until the screen resumes
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        int paused = progress.getProgress();
        // Progress stays where it was over 500 ms while paused.
        TestApp.idle(500);
        assertEquals(paused, progress.getProgress());
        // Pausing and resuming the activity restarts the video; 1000 ms later the close button
        // shows, and 3000 ms more run the video to its end.
        controller.pause().resume();
        TestApp.idle(1000);
        assertEquals(View.VISIBLE, close.getVisibility());
        TestApp.idle(3000);

        // The show, the learn-more click and the close reached the listener, and the activity is
        // finishing.
        assertEquals("[show, click, close]", heard.toString());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The next started intent, read after the player is torn down, is the end card.
        Intent endCard = nextStarted();
        assertEquals(VideoAdDetailActivity.class.getName(), endCard.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(VideoAdDetailActivity.class, endCard).setup().get();
        assertEquals("Neon Garden", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // Fifteen sorted events: the inline ad's playback and user events plus the wrapper's
        // impression and start.
        assertEquals("[click, complete, creativeView, firstQuartile, fullscreen, impression, midpoint, mute, pause, "
                + "resume, start, thirdQuartile, unmute, wrapper-impression, wrapper-start]", tracked(15).toString());
    }

    @Test
    public void rewardedVideoWithoutAdOrPlayableFileReportsError() throws Exception {
        AdTracker tracker = videoAd();
        listen();
        // A null tracker is refused without starting anything. A tracker without a model starts
        // the player, which finishes during onCreate and reports no cache ad.
        assertEquals(false, IncentiveVideoPlayActivity.launch(app, null));
        IncentiveVideoPlayActivity.launch(app, new AdTracker(null));
        // An activity that finishes in onCreate goes straight to onDestroy.
        assertTrue(Robolectric.buildActivity(IncentiveVideoPlayActivity.class, nextStarted()).create().destroy().get().isFinishing());
        // Nothing further was started.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        // Clearing Robolectric's media info leaves the cached file unplayable, so the real
        // tracker's run shows, then reports a play error and closes.
        ShadowMediaPlayer.resetStaticState();
        IncentiveVideoPlayActivity.launch(app, tracker);
        ActivityController<IncentiveVideoPlayActivity> controller =
                start(IncentiveVideoPlayActivity.class, R.id.video_full_screen);
        TestApp.idle(500);

        assertEquals("[error no cache ad, show, error video play error, close]", heard.toString());
        // The failure also reaches the server as an error tracking hit.
        assertTrue(tracked(7).contains("error"));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The end card opens even after a failed play.
        assertEquals(VideoAdDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With media info still cleared, the full-screen player is already finishing once it has a
        // surface.
        FullScreenVideoActivity.launch(app, tracker, false);
        ActivityController<FullScreenVideoActivity> full = start(FullScreenVideoActivity.class, R.id.vast_ad);
        assertTrue(full.get().isFinishing());
        full.pause().stop().destroy();
    }

    @Test
    public void fullScreenVideoCountsDownTracksAndLearnMoreOpensStore() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertTrue(FullScreenVideoActivity.launch(app, videoAd(), false));
        ActivityController<FullScreenVideoActivity> controller = start(FullScreenVideoActivity.class, R.id.vast_ad);
        Activity activity = controller.get();
        // At 3500 ms into the 4 s video all three quartiles have passed and about 0.5 s is left,
        // which the counter shows as 1.
        TestApp.idle(3500);
        activity.findViewById(R.id.vast_img_volume).performClick();
        // Learn more opens the store url and finishes the activity; the volume tap before it is
        // tracked as mute.
        activity.findViewById(R.id.learn_more).performClick();

        assertEquals("market://details?id=com.example.neongarden", nextStarted().getDataString());
        assertTrue(activity.isFinishing());
        assertEquals("1", ((TextView) activity.findViewById(R.id.vast_time_sec)).getText().toString());
        assertEquals("[click, firstQuartile, midpoint, mute, thirdQuartile]", tracked(5).toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void fullScreenVideoFinishesOnTapEndOfVideoAndHomeKey() throws Exception {
        VastModel model = videoAd().getVastModel();
        List<Boolean> finished = new ArrayList<Boolean>();
        // Each round ends a fresh player a different way: tapping the root view, letting the 4 s
        // video run out over 4500 ms, or sending a home-key close-dialogs broadcast.
        for (int way = 0; way < 3; way++) {
            FullScreenVideoActivity.launch(app, new AdTracker(model), false);
            ActivityController<FullScreenVideoActivity> controller = start(FullScreenVideoActivity.class, R.id.vast_ad);
            TestApp.idle(500);
            if (way == 0) {
                controller.get().findViewById(R.id.root_view).performClick();
            } else if (way == 1) {
                TestApp.idle(4000);
            } else {
                app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
                TestApp.idle(100);
            }
            finished.add(controller.get().isFinishing());
            controller.pause().stop().destroy();
        }

        assertEquals("[true, true, true]", finished.toString());
        // Across all three rounds, the log holds one complete, each quartile once and two pauses.
        assertEquals("[complete, firstQuartile, midpoint, pause, pause, thirdQuartile]", tracked(6).toString());
    }
}
