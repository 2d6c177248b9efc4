/*
 * Plays a tracker's cached VAST video full screen on a TextureView and reports progress, clicks
 * and closing back through that tracker. launch parks the AdTracker in a static field, and
 * onCreate reads its VastModel, builds the player, registers for home-key events and applies the
 * system volume. onResume asks for playback, but startPlayback proceeds only once the surface
 * texture exists; otherwise onSurfaceTextureAvailable retries it through playRequested. Once
 * prepared, a one-second handler tick drives the countdown and quartile events. Pausing saves the
 * position into the tracker so the next start seeks back, and onDestroy releases the player and
 * clears the static tracker.
 */
package com.cmcm.picks.internal.vastvideo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.adsdk.Const;
import com.cmcm.adsdk.InternalAdError;
import com.cmcm.adsdk.R;
import com.cmcm.adsdk.ReportFactory;
import com.cmcm.picks.internal.model.Ad;
import com.cmcm.picks.internal.vastvideo.AdTracker.TrackingEvent;
import com.cmcm.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FullScreenVideoActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {
    /**
     * Static because an Intent cannot carry the tracker object; it holds one tracker at a time, so
     * a second launch replaces the first, and onDestroy sets it back to null.
     */
    private static AdTracker videoAdController;

    /**
     * Last position read from the player, in milliseconds, as the countdown divides it by 1000 to
     * get seconds.
     */
    private int currentPosition;
    private Handler handler;
    private VideoPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    /**
     * surfaceReady and playRequested form a handshake: whichever of onResume or the surface
     * callback comes second is the one that actually starts playback.
     */
    private boolean surfaceReady = false;
    private boolean playRequested = false;
    private ImageView volumeImage;
    private TextView timeText;
    private boolean muted = false;
    private VastModel vastModel;
    /**
     * Stays 0 until onPrepared reads it from the player.
     */
    private int duration;
    private ImageView coverImage;

    /**
     * True when launched from a small player; such closes do not mark the ad dismissed.
     */
    private boolean smallView = false;
    private HomeKeyReceiver homeKeyReceiver = null;

    /**
     * Plays the tracker's cached video full screen; smallView marks a launch from a small player,
     * whose close does not dismiss the ad. Returns false and starts nothing without a tracker.
     */
    public static boolean launch(Context context, AdTracker tracker, boolean smallView) {
        if ((context == null) || (tracker == null)) {
            return false;
        }
        // Stored before starting the activity because onCreate reads it straight away and finishes
        // if it is null.
        videoAdController = tracker;
        Intent intent = new Intent(context, FullScreenVideoActivity.class);
        // Needed because the caller's context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("VastSmallView", smallView);
        context.startActivity(intent);
        return true;
    }

    /**
     * Applies the current system volume without sending a MUTE or UNMUTE event, so opening the ad
     * is not counted as a user action.
     */
    private void restoreVolume() {
        applyVolume(AudioUtils.getVolume(this), false);
    }

    private void setupViews() {
        findViewById(R.id.root_view).setOnClickListener(this);

        View wifiTagsLayout = findViewById(R.id.rl_wifi_tag);
        wifiTagsLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.learn_more).setOnClickListener(this);
        findViewById(R.id.learn_more_full).setOnClickListener(this);

        boolean forTablet = AudioUtils.isTablet(this);

        findViewById(R.id.learn_more).setVisibility(forTablet ? View.GONE : View.VISIBLE);
        findViewById(R.id.learn_more_full).setVisibility(forTablet ? View.VISIBLE : View.GONE);

        VastTextureView videoView = (VastTextureView) findViewById(R.id.vast_ad);
        videoView.setSurfaceTextureListener(this);
        videoView.setOnClickListener(this);

        volumeImage = (ImageView) findViewById(R.id.vast_img_volume);
        volumeImage.setVisibility(View.VISIBLE);
        volumeImage.setOnClickListener(this);

        timeText = (TextView) findViewById(R.id.vast_time_sec);
        coverImage = (ImageView) findViewById(R.id.iv_cover_image);

        // check the network, only WIFI, we will show the time text
        if (NetworkUtil.isWifi(this)) {
            findViewById(R.id.vast_wifi_tag).setVisibility(View.GONE);
            findViewById(R.id.wifi_time_divider_line).setVisibility(View.GONE);
            findViewById(R.id.vast_time_sec_tag).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.vast_wifi_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.wifi_time_divider_line).setVisibility(View.VISIBLE);
            findViewById(R.id.vast_time_sec_tag).setVisibility(View.GONE);
        }
    }

    /**
     * The two divisions by 1000 cancel out, giving position over duration; for example 15000 over
     * 60000 gives 0.25.
     */
    private float getProgressFraction(int position) {
        return (position * 1.0f / 1000) / (duration * 1.0f / 1000);
    }

    /**
     * Muted means exactly zero volume. The player gain is the system volume scaled to 0..1, so 5
     * with a maximum of 15 gives about 0.33. This needs mediaPlayer to be set already, which is
     * why onCreate builds the player before restoreVolume.
     */
    private void applyVolume(float volume, boolean shouldReportToAd) {
        muted = volume == 0.0f;
        videoAdController.setMuted(muted);
        if (volumeImage != null) {
            volumeImage.setImageResource(muted ? R.drawable.vast_volume_off : R.drawable.vast_volume_on);
        }

        currentPosition = mediaPlayer.getCurrentPosition();
        if (shouldReportToAd) {
            videoAdController.trackEvent(muted ? TrackingEvent.MUTE : TrackingEvent.UNMUTE, duration, currentPosition);
        }

        float v = volume / AudioUtils.getMaxVolume(this);
        mediaPlayer.setVolume(v, v);
    }

    /**
     * Called on every tick, so it passes the current quartile each second rather than once. For
     * example, 0.6 maps to MIDPOINT, anything below 0.25 sends nothing, and a fraction above 1.0
     * matches no branch.
     */
    private void reportQuartile(int currentPosition) {
        float fractionalPos = getProgressFraction(currentPosition);
        if (fractionalPos < 0.25f) {
            return;
        } else if (fractionalPos < 0.5f) {
            videoAdController.trackEvent(TrackingEvent.FIRSTQUARTILE, duration, currentPosition);
        } else if (fractionalPos < 0.75f) {
            videoAdController.trackEvent(TrackingEvent.MIDPOINT, duration, currentPosition);
        } else if (fractionalPos <= 1.0f) {
            videoAdController.trackEvent(TrackingEvent.THIRDQUARTILE, duration, currentPosition);
        }
    }

    /**
     * Sends an SDK video report tagged "vav" with from_vast_view set to 2, using the ad
     * description as extra text, or an empty string when no model or ad is present.
     */
    private void reportVideoEvent(Const.Event event, long pos, InternalAdError err) {

        ReportFactory reportFactory = CMAdManager.createFactory();

        if (reportFactory != null) {
            // create extra infos
            String extra = "";
            Map<String, Object> exInfos = new HashMap<String, Object>();
            exInfos.put("from_vast_view", "2");
            if (vastModel != null) {
                Ad ad = vastModel.getAd();
                if (ad != null) {
                    extra = ad.getDescription();
                }

            }
            reportFactory.doVideoReport(event, extra, "vav", pos, err, exInfos);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // onDestroy can null the tracker before a late finish call, hence the check.
        if (videoAdController != null) {
            videoAdController.setVisible(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as dismissing the ad only for a full-screen launch.
        if (!smallView) {
            videoAdController.setDismissed(true);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vast_img_volume) {
            boolean enabled = true;
            // The mute or unmute change is only reported when the system volume is above zero;
            // with it at zero, toggling changes nothing audible.
            if (AudioUtils.getVolume(this) == 0) {
                enabled = false;
            }

            // Toggles: a muted tracker gets the system volume back, and an unmuted one is set to
            // 0.
            applyVolume(videoAdController.isMuted() ? AudioUtils.getVolume(this) : 0.0f, enabled);
        } else if (id == R.id.learn_more || id == R.id.learn_more_full) {
            // Learn more reports the click to the SDK, hands the click to the tracker, records
            // CLICK_TRACKING at the last known position and then closes.
            reportVideoEvent(Const.Event.CLICKED, 0, null);
            videoAdController.trackClick(this);
            videoAdController.trackEvent(TrackingEvent.CLICK_TRACKING, duration, currentPosition);
            finish();
        } else if (id == R.id.root_view) {
            if (!smallView) {
                videoAdController.setDismissed(true);
            }
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The tablet check is redone here because a configuration change can switch which
        // learn-more button should show.
        boolean forTablet = AudioUtils.isTablet(this);
        findViewById(R.id.learn_more).setVisibility(forTablet ? View.GONE : View.VISIBLE);
        findViewById(R.id.learn_more_full).setVisibility(forTablet ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cm_activity_new_screen_video);

        // get model from the tracker
        if (videoAdController == null) {
            finish();
            return;
        }

        vastModel = videoAdController.getVastModel();

        // Without a model there is no video URL to play, so the activity closes.
        if (vastModel == null) {
            finish();
            return;
        }

        smallView = getIntent().getBooleanExtra("VastSmallView", false);

        // prepare your player
        handler = new Handler();
        mediaPlayer = new VideoPlayer();
        homeKeyReceiver = new HomeKeyReceiver();
        // Paired with unregister in onDestroy.
        HomeKeyWatcher.register(homeKeyReceiver);

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // handle user interaction
        setupViews();

        // restore previous volume setting
        restoreVolume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clearing the static tracker here means a new launch must supply a tracker again.
        HomeKeyWatcher.unregister(homeKeyReceiver);
        handler = null;
        vastModel = null;
        videoAdController = null;
        surfaceTexture = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finished tracker has nothing left to pause or report.
        if ((videoAdController != null) && !videoAdController.isFinished()) {
            pausePlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPlayback();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (videoAdController != null) {
            // Closes straight away when returning to a video that has already completed; otherwise
            // it marks the ad visible, and finish undoes that.
            if (videoAdController.isFinished()) {
                finish();
            } else {
                videoAdController.setVisible(true);
            }
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mediaPlayer != null) {
            // The surface is only kept once onCreate has built the player; playback resumes here
            // if onResume asked first.
            surfaceTexture = surface;
            this.surfaceReady = true;
            if (playRequested) {
                startPlayback();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Saving progress in the tracker lets the next startPlayback seek back to this point; the tick
     * stops here and the next prepare posts it again.
     */
    protected void pausePlayback() {
        if (mediaPlayer != null) {
            // Stops the progress tick; the next onPrepared posts a new one.
            handler.removeCallbacksAndMessages(null);
            currentPosition = mediaPlayer.getCurrentPosition();
            // Saved in the tracker rather than only locally, because startPlayback resets the
            // player and seeks to this value.
            videoAdController.setPlayPosition(currentPosition);

            // PAUSE is tracked only while the tracker reports itself not active.
            if (!videoAdController.isActive()) {
                videoAdController.trackEvent(TrackingEvent.PAUSE, duration, currentPosition);
            }

            mediaPlayer.pause();
        }
    }

    protected void startPlayback() {
        // Set before the readiness check so a later surface callback knows to start.
        playRequested = true;

        if ((surfaceTexture == null) || (videoAdController == null) || !surfaceReady) {
            return;
        }

        try {
            // Each start rebuilds the player from scratch, and the saved position is restored by
            // the seek in onPrepared.
            mediaPlayer.reset();
            mediaPlayer.setSurfaceTexture(surfaceTexture);

            // Plays from the local cache path of the model's video URL, not from the network.
            mediaPlayer.setDataSource(com.cmcm.picks.internal.vastvideo.cache.VideoCache
                    .getCachePath(vastModel.getVideoUrl(this)));
            mediaPlayer.prepare();

            mediaPlayer.setWakeMode(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.seekTo(videoAdController.getPlayPosition());
                    mediaPlayer.start();
                    duration = mediaPlayer.getDuration();
                    // Each second this reads the position, passes it to the quartile check and
                    // shows the remaining whole seconds: a 30000 duration at 12000 shows 18. It
                    // reposts only while the handler is non-null, which onDestroy clears.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if ((mediaPlayer != null) && !videoAdController.isFinished()) {
                                currentPosition = mediaPlayer.getCurrentPosition();
                                reportQuartile(currentPosition);
                                if (handler != null) {
                                    if (timeText != null) {
                                        timeText.setText(String.valueOf((duration - currentPosition) / 1000));
                                    }
                                    handler.postDelayed(this, 1000);
                                }
                                currentPosition += 1000;
                            }
                        }
                    });
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reports the completed view to the tracker and then closes the activity.
                    videoAdController.trackFinish(true, duration, true);
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AdTracker.reportError(vastModel);
            finish();
        }
    }

    /**
     * Closes on the home key or recent apps, and re-applies volume when the screen turns back on.
     */
    private class HomeKeyReceiver implements HomeKeyWatcher.HomeKeyListener {

        @Override
        public void onHomePressed(Intent data) {
            String reason = data.getStringExtra("reason");

            // Other reasons for the system broadcast leave the video open.
            if ("homekey".equals(reason)) {
                finish();
            }
        }

        @Override
        public void onRecentAppsPressed(Intent data) {
            finish();
        }

        @Override
        public void onScreenOff(Intent data) {
        }

        @Override
        public void onScreenOn(Intent data) {
            // The event is reported only when the video was unmuted and the system volume is now
            // zero; for example, volume turned down to 0 while the screen was off sends MUTE.
            boolean enabled = true;
            if (muted || (AudioUtils.getVolume(FullScreenVideoActivity.this) != 0)) {
                enabled = false;
            }

            applyVolume(AudioUtils.getVolume(FullScreenVideoActivity.this), enabled);
        }

    }
}
