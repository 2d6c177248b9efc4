/*
 * Plays a cached VAST video ad full screen on a TextureView and reports playback events through a
 * static AdTracker that launch stores before starting the activity. onCreate takes the VastModel
 * from that tracker, builds the views, applies the starting volume and fetches the companion image
 * and icon. Playback has to wait for a surface: onResume calls resume, which calls play, and play
 * returns early until onSurfaceTextureAvailable supplies a SurfaceTexture and calls play again.
 * Once prepared, the player seeks to the tracker's saved position, and progressTask polls every
 * 200 ms to move the progress bar, show the close button and send quartile events. For ad types
 * 50007 and 50004, finish opens VideoAdDetailActivity with any downloaded bitmaps.
 */
package com.cmcm.picks.internal.vastvideo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.adsdk.BitmapListener;
import com.cmcm.adsdk.CMAdManagerFactory;
import com.cmcm.adsdk.R;
import com.cmcm.picks.internal.model.Ad;
import com.cmcm.picks.internal.vastvideo.cache.VideoCache;
import com.cmcm.util.AdLogger;

import java.lang.ref.WeakReference;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IncentiveVideoPlayActivity extends Activity implements TextureView.SurfaceTextureListener,
        View.OnClickListener, HomeKeyWatcher.HomeKeyListener {

    private final static String TAG = "IncentiveVideoPlayActivity";
    /**
     * 是否处于静音状态
     */
    private boolean muted = true;

    /**
     * 广告追踪器
     */
    private static AdTracker adTracker;

    /**
     * 广告数据集合
     */
    private VastModel vastModel;

    private ImageView portraitClose;
    private ImageView portraitVolume;

    private ImageView landscapeClose;
    private ImageView landscapeVolume;

    private ProgressBar progressBar;
    private TextView landscapeLearnMore;
    private TextView portraitLearnMore;

    /**
     * 视频当前播放位置
     */
    private int position;
    /**
     * 视频长度
     */
    private int videoLength;

    /**
     * 播放器
     */
    private VideoPlayer videoPlayer;
    /**
     * 是否需要播放（surface可用后才可以开始播放视频）
     */
    private boolean shouldPlay;

    private VastTextureView textureView;

    /**
     * Static, like adTracker, so it is shared by every instance and outlives the activity; it is
     * set through setListener before launch and is null-checked before each callback.
     */
    private static VideoAdListener listener;

    public static void setListener(VideoAdListener l) {
        listener = l;
    }
    
    /**
     *  {@link SurfaceTexture}
     */
    private SurfaceTexture surfaceTexture;
    
    /**
     * True when the player may still be bound to a surface other than surfaceTexture; resume
     * checks it and rebuilds the player through play instead of calling start.
     */
    private boolean textureChanged;
    
    /**
     * 进度条更新任务
     */
    private Runnable progressTask = new Runnable() {

        // Polls the player position, updates the bar, the close buttons and quartile tracking,
        // then reposts itself every 200 ms. pause removes it, and resume or onPrepared posts it
        // again.
        @Override
        public void run() {
            AdLogger.log(TAG, "run");
            // The player is nulled in onDestroy, so a tick still queued after that stops here
            // without rescheduling.
            if ((videoPlayer == null) || (progressBar == null)) {
                return;
            }

            position = videoPlayer.getCurrentPosition();
            AdLogger.log(TAG, "mPosition:" + position);
            progressBar.setProgress(position);
            updateCloseVisibility();
            trackProgress(position);
            progressBar.postDelayed(progressTask, 200);
        }
    };
    /**
     * Weak references, so the downloaded companion image and icon may be collected, and finish
     * then passes null for them to the detail screen.
     */
    private WeakReference<Bitmap> imageRef;
    private WeakReference<Bitmap> iconRef;

    /**
     * Shows only the volume and learn-more views for the current orientation. Learn-more is made
     * visible only for ad type 50004 and is never hidden here otherwise, so it keeps the layout's
     * default state.
     */
    private void updateVolumeViews() {
        if (AudioUtils.isLandscape(this)) {
            landscapeVolume.setVisibility(View.VISIBLE);
            landscapeVolume.setImageResource(muted ? R.drawable.vast_volume_off
                    : R.drawable.vast_volume_on);

            portraitVolume.setVisibility(View.GONE);

            if (isInteractiveAd()) {
                landscapeLearnMore.setVisibility(View.VISIBLE);
            }
            portraitLearnMore.setVisibility(View.GONE);
        } else {
            landscapeVolume.setVisibility(View.GONE);

            portraitVolume.setVisibility(View.VISIBLE);
            portraitVolume.setImageResource(muted ? R.drawable.vast_volume_off
                    : R.drawable.vast_volume_on);

            landscapeLearnMore.setVisibility(View.GONE);
            if (isInteractiveAd()) {
                portraitLearnMore.setVisibility(View.VISIBLE);
            }
        }
        updateCloseVisibility();
    }

    /**
     * The close button appears only for ad type 50004 and only after a quarter of the video has
     * played; with videoLength 20000 ms it shows once position passes 5000 ms. Before onPrepared,
     * videoLength is 0, so any position above 0 passes the test.
     */
    private void updateCloseVisibility() {
        if (isInteractiveAd() && (position > (0.25f * videoLength))) {
            if (AudioUtils.isLandscape(this)) {
                landscapeClose.setVisibility(View.VISIBLE);
                portraitClose.setVisibility(View.GONE);
            } else {
                portraitClose.setVisibility(View.VISIBLE);
                landscapeClose.setVisibility(View.GONE);
            }
        } else {
            landscapeClose.setVisibility(View.GONE);
            portraitClose.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only when an image download listener is registered. It picks the companion ad whose
     * width-to-height ratio is closest to 1.2 and fetches its first static image, then fetches the
     * icon. Both results arrive through callbacks that only set the weak references.
     */
    private void loadImages() {
        if (CMAdManagerFactory.getImageDownloadListener() != null && vastModel != null) {
            List<VastModel.CompanionAds> companionAds = vastModel.getCompanionAds();
            if (companionAds != null && companionAds.size() > 0) {
                VastModel.CompanionAds bestAd = null;
                float delta = Float.MAX_VALUE;
                for (VastModel.CompanionAds companion : companionAds) {
                    if (companion.getAdWidth() < 300 || companion.getAdHeight() < 250) {
                        continue; // 宽度小于300或高度小于250的不要
                    }
                    if (companion.getStaticResources() == null || companion.getStaticResources().size() < 1) {
                        continue; // 没有图片的不要
                    }
                    // Example: 300x250 gives exactly 1.2 and stops the search, while 320x250 gives
                    // 1.28 with delta 0.08 and is kept only if no candidate comes closer. On equal
                    // deltas the earlier companion wins because the comparison is strict.
                    float ratio = (float)companion.getAdWidth() / companion.getAdHeight();
                    if (ratio == 1.2f) {
                        bestAd = companion;
                        break; // 直接找到最优
                    }
                    if (Math.abs(ratio - 1.2f) < delta) {
                        delta = Math.abs(ratio - 1.2f);
                        bestAd = companion;
                    }
                }
                if (bestAd != null) {
                    // The chosen companion is handed to the tracker before its image is
                    // downloaded, so it is recorded even if the download fails.
                    adTracker.setCompanionAd(bestAd);
                    List<String> imageUrls = bestAd.getStaticResources();
                    CMAdManagerFactory.getImageDownloadListener().getBitmap(imageUrls.get(0),
                            false, new BitmapListener() {
                            @Override
                            public void onSuccessed(Bitmap bitmap) {
                                if (bitmap != null) {
                                    imageRef = new WeakReference<Bitmap>(
                                            bitmap);
                                } else {
                                    imageRef = null;
                                }
                            }

                            @Override
                            public void onFailed(String reason) {
                                imageRef = null;
                            }
                    });
                }
            }
            // The icon is requested whenever the download listener exists, even when no companion
            // ad qualified.
            CMAdManagerFactory.getImageDownloadListener().getBitmap(vastModel.getIconUrl(), false, new BitmapListener() {

                @Override
                public void onSuccessed(Bitmap bitmap) {
                    if (bitmap != null) {
                        iconRef = new WeakReference<Bitmap>(
                                bitmap);
                    } else {
                        iconRef = null;
                    }
                }

                @Override
                public void onFailed(String reason) {
                    iconRef = null;
                }
            });

        }
    }

    /**
     * 返回当前播放进度占总进度的比例
     * 
     * @param position 当前播放位置（ms）
     * @return position与videoLength的比值（position / videoLength）
     */
    private float getProgressFraction(int position) {
        // Converts both values to seconds before dividing, for example position 6000 ms with
        // videoLength 20000 ms gives 6 / 20 = 0.3. A length of 0 returns 0, so no quartile fires
        // before the duration is known.
        float videoLengthInSecond = videoLength * 1f / 1000; // 视频时长（s）
        if (videoLengthInSecond == 0) {
            return 0; // 防止除0异常
        }
        return position * 1.0f / 1000 / videoLengthInSecond;
    }

    /**
     * Returns -1 when the tracker has no model or the model has no Ad, so neither isWrapper nor
     * isInteractiveAd matches.
     */
    private int getAdType() {
        if (adTracker.getVastModel() != null) {
            Ad ad = adTracker.getVastModel().getAd();
            if (ad != null) {
                return ad.getType();
            }
        }
        return -1;
    }
    

    /**
     * 播放或继续播放
     */
    private void resume() {
        // A RESUME event is sent only if pause marked the tracker as paused, and the flag is
        // cleared so a second resume does not send it again.
        if (adTracker.isPaused()) {
            adTracker
                    .trackEvent(AdTracker.TrackingEvent.RESUME, videoLength,
                            videoPlayer.getCurrentPosition());
            adTracker.setPaused(false);
        }
        // A missing player, missing surface or replaced surface forces a full rebuild in play,
        // which seeks back to the saved position. Otherwise the paused player just starts again
        // and progress polling restarts.
        if (videoPlayer == null || surfaceTexture == null || textureChanged) {
            play();
        } else {
            videoPlayer.start();
            progressBar.post(progressTask);
        }
    }

   

    /**
     * Creates the player and wires every button to onClick. updateVolumeViews needs all the views
     * assigned, so it runs last.
     */
    private void initViews() {
        videoPlayer = new VideoPlayer();
        videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        textureView = (VastTextureView) findViewById(R.id.video_full_screen);
        textureView.setSurfaceTextureListener(this);

        portraitClose = (ImageView) findViewById(R.id.vast_img_close_portrait);
        portraitClose.setOnClickListener(this);
        portraitVolume = (ImageView) findViewById(R.id.vast_img_volume_portrait);
        portraitVolume.setOnClickListener(this);

        landscapeClose = (ImageView) findViewById(R.id.vast_img_close_landscape);
        landscapeClose.setOnClickListener(this);
        landscapeVolume = (ImageView) findViewById(R.id.vast_img_volume_landscape);
        landscapeVolume.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.video_full_screen_progress);

        landscapeLearnMore = (TextView) findViewById(R.id.learn_more_landscape);
        landscapeLearnMore.setOnClickListener(this);

        portraitLearnMore = (TextView) findViewById(R.id.learn_more_portrait);
        portraitLearnMore.setOnClickListener(this);

        updateVolumeViews();

        // These opening events run from onCreate before the player is prepared, so videoLength is
        // still 0 here on a fresh instance.
        adTracker.trackEvent(AdTracker.TrackingEvent.CREATE_VIEW, videoLength, 0);
        adTracker.trackEvent(AdTracker.TrackingEvent.FULL_SCREEN, videoLength, 0);
        adTracker.trackStart(videoLength, 0);
        vastModel.setAdTracking(true);
        if (listener != null) {
            listener.onShow();
        }
    }

    /**
     * 根据视频播放进度，发送上报请求
     * 
     * @param position 当前视频播放位置
     */
    private void trackProgress(int position) {
        // Example: fraction 0.3 sends FIRSTQUARTILE, 0.6 sends MIDPOINT and 0.8 sends
        // THIRDQUARTILE. Below 0.25 nothing is sent. Because this runs on every 200 ms tick, the
        // same event is passed to trackEvent again on each tick inside its range.
        float fraction = getProgressFraction(position);
        if ((fraction >= 0.25f) && (fraction < 0.5f)) {
            adTracker
                    .trackEvent(AdTracker.TrackingEvent.FIRSTQUARTILE, videoLength, position);

        } else if ((fraction >= 0.5f) && (fraction < 0.75f)) {
            adTracker.trackEvent(AdTracker.TrackingEvent.MIDPOINT, videoLength, position);
        } else if ((fraction >= 0.75) && (fraction <= 1.0f)) {
            adTracker.trackEvent(AdTracker.TrackingEvent.THIRDQUARTILE, videoLength, position);

        }
    }

    /**
     * 
     * @param context {@link Activity} 上下文
     * @param tracker {@link AdTracker}
     * @return true 成功 false 失败
     */
    public static boolean launch(Context context, AdTracker tracker) {
        // Returns false and starts nothing if either argument is null.
        boolean result = false;
        if ((context != null) && (tracker != null)) {
            // The tracker is passed through this static field instead of the Intent, and onCreate
            // reads it. A later launch replaces it for any instance still open.
            adTracker = tracker;
            Intent intent = new Intent(context, IncentiveVideoPlayActivity.class);
            // NEW_TASK lets a non-Activity context, such as an application context, start this
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        }
        return result;
    }

    @Override
    public void finish() {
        AdLogger.log(TAG, "finish");
        // Runs for every exit, whether from the close button, completion or a failed onCreate.
        // Only ad types 50007 and 50004 go on to the detail screen and onClose.
        if ((adTracker != null) && (isWrapper() || isInteractiveAd())) {
            VideoAdDetailActivity.launch(this, adTracker,
                    imageRef != null ? imageRef.get() : null,
                    iconRef != null ? iconRef.get() : null);
            if (listener != null) {
                listener.onClose();
            }
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Learn-more reports a click to the tracker and the listener and leaves playback running.
        // Close ends the screen. Volume toggles between the current system volume and silence.
        int id = v.getId();
        if ((id == R.id.learn_more_portrait) || (id == R.id.learn_more_landscape)) {
            adTracker.trackClick(this);
            adTracker
                    .trackEvent(AdTracker.TrackingEvent.CLICK_TRACKING, videoLength, position);
            if (listener != null) {
                listener.onClick();
            }

        } else if ((id == R.id.vast_img_close_portrait) || (id == R.id.vast_img_close_landscape)) {
            finish();

        } else if ((id == R.id.vast_img_volume_portrait) || (id == R.id.vast_img_volume_landscape)) {
            // MUTE and UNMUTE are tracked only when the system volume is not zero. Unmuting at
            // zero system volume applies 0, so the screen stays muted.
            boolean trackEvent = AudioUtils.getVolume(this) != 0f;
            applyVolume(muted ? AudioUtils.getVolume(this) : 0f, trackEvent);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation-specific controls are reset when the configuration changes, so the
        // visible set follows the new orientation.
        updateVolumeViews();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdLogger.log(TAG, "onCreate");
        setContentView(R.layout.cm_activity_incentive_video);
        // Without a tracker and model there is nothing to play, so the listener gets onError and
        // the activity finishes at once.
        if ((adTracker != null) && (adTracker.getVastModel() != null)) {
            vastModel = adTracker.getVastModel();
            // 全屏，没有状态栏
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);

            initViews();
            // A tracker that is already finished starts muted. Otherwise playback starts at the
            // current system volume, and neither case sends a MUTE or UNMUTE event.
            if (adTracker.isFinished()) {
                applyVolume(0, false);
            } else {
                applyVolume(AudioUtils.getVolume(this), false);
            }
            loadImages();
        } else {
            if (listener != null) {
                listener.onError("no cache ad");
            }
            finish();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdLogger.log(TAG, "onDestroy");
        // Releasing and nulling the player also stops any pending progressTask tick at its null
        // check.
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // For ad types 50007 and 50004, back returns false without the superclass handling, so the
        // key does not close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isWrapper() || isInteractiveAd()) {
                // wrapper类型广告或interactive类型，修改返回键的响应事件
                result = false;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu pauses playback and reports the key as not handled.
            pause();
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        AdLogger.log(TAG, "onPause");
        // The two unregister calls mirror the two register calls in onResume, so home-key
        // callbacks arrive only while the activity is resumed.
        HomeKeyWatcher.unregister((HomeKeyWatcher.HomeKeyListener) this);
        HomeKeyWatcher.unregister((Context) this);
        // When the tracker asks to skip the pause, playback keeps running while the activity is in
        // the background.
        if ((adTracker != null) && (!adTracker.shouldSkipPause())) {
            adTracker.setStarted(false);
            pause();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        AdLogger.log(TAG, "onResume");
        HomeKeyWatcher.register((Context) this);
        HomeKeyWatcher.register((HomeKeyWatcher.HomeKeyListener) this);
        // resume dereferences adTracker, so it runs only when a tracker exists.
        if (adTracker != null) {
            adTracker.setActive(false);
            resume();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdLogger.log(TAG, "onStart");
        if (adTracker != null) {
            adTracker.setStarted(true);
        }
    }

    /* (non-Javadoc)
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureAvailable(android.graphics.SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A surface differing from the stored one means the player may be bound to a stale
        // surface, which resume must rebuild.
        textureChanged = (surfaceTexture != surface);
        surfaceTexture = surface;
        // Playback starts here only if play was already asked for and returned early for lack of a
        // surface. pause clears shouldPlay, so a surface arriving after pause does not restart the
        // video.
        if (videoPlayer != null && shouldPlay) {
            AdLogger.log(TAG, "onSurfaceTextureAvailable -- >play");
            play();
        }
    }

    /* (non-Javadoc)
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /* (non-Javadoc)
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureDestroyed(android.graphics.SurfaceTexture)
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // With the surface gone, the next resume must rebuild the player instead of calling start.
        textureChanged = true;
        surfaceTexture = null;
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    /* (non-Javadoc)
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureUpdated(android.graphics.SurfaceTexture)
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }



    @Override
    public void onVolumeChanged(Intent intent) {
        // Follows system volume changes. An event is tracked only when the volume drops to zero
        // from an unmuted state, which sends MUTE.
        float vol = AudioUtils.getVolume(this);
        applyVolume(vol, !muted && vol == 0f);
    }

    protected boolean isWrapper() {
        // Ad type 50007 gets the same back, home and finish handling as 50004.
        return getAdType() == 50007;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cmcm.picks.internal.vastvideo.HomeKeyWatcher.HomeKeyListener#onRecentAppsPressed(android.content.Intent)
     */
    @Override
    public void onRecentAppsPressed(Intent intent) {
    }

    protected boolean isInteractiveAd() {
        return getAdType() == 50004;
    }

    /**
     * 暂停播放
     */
    protected void pause() {
        // Cleared first, so a surface arriving later does not restart playback. The rest runs only
        // while adTracker.isPaused() is false. The saved position is what onPrepared seeks to
        // after a rebuild.
        shouldPlay = false;
        if (!adTracker.isPaused()) {
            adTracker.setActive(true);
            // Stops progress polling, so close visibility and quartile tracking freeze while
            // paused.
            progressBar.removeCallbacks(progressTask);
            if (videoPlayer != null) {
                AdLogger.log(TAG, "pause: set play time =" + videoPlayer.getCurrentPosition());
                adTracker.setPlayPosition(videoPlayer.getCurrentPosition());
                adTracker
                        .trackEvent(
                                AdTracker.TrackingEvent.PAUSE,
                                videoLength, adTracker.getPlayPosition());
                adTracker.setPaused(true);
                videoPlayer.pause();
            }
        }

    }

    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.cmcm.picks.internal.vastvideo.HomeKeyWatcher.HomeKeyListener#onHomeLongPressed(android.content.Intent)
     */
    @Override
    public void onHomeLongPressed(Intent intent) {
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.cmcm.picks.internal.vastvideo.HomeKeyWatcher.HomeKeyListener#onHomePressed(android.content.Intent)
     */
    @Override
    public void onHomePressed(Intent intent) {
        // Only ad types 50007 and 50004 pause on home; other ads are paused through onPause unless
        // the tracker skips it.
        if (isWrapper() || isInteractiveAd()) {
            pause();
        }
    }

    /**
     * 开始/继续播放，
     */
    protected void play() {
        // Records the request even when no surface exists yet, so onSurfaceTextureAvailable can
        // start playback later.
        shouldPlay = true;
        if (surfaceTexture == null) {
            AdLogger.log(TAG, "play mTexture is null");
            return;
        }
        try {
            // reset lets the same player be rebuilt after the surface changes. Binding to the
            // current surface clears textureChanged.
            videoPlayer.reset();
            videoPlayer.setSurfaceTexture(surfaceTexture);
            textureChanged = false;
            // Plays from the local cache path for the model's video URL, not from the network.
            videoPlayer.setDataSource(VideoCache.getCachePath(vastModel.getVideoUrl(this)));
            videoPlayer.prepare();
            videoPlayer.setWakeMode(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The duration is known only after preparation, so the bar's maximum and every
                    // quartile fraction depend on this value.
                    videoLength = videoPlayer.getDuration();
                    AdLogger.log(TAG, "mVideoLength:" + videoLength);
                    progressBar.setMax(videoLength);
                    // Resumes from the position saved by pause; on a first play this is whatever
                    // position the tracker already holds.
                    videoPlayer.seekTo(adTracker.getPlayPosition());
                    AdLogger.log(TAG, "seekTo:" + adTracker.getPlayPosition());
                    videoPlayer.start();
                    progressBar.post(progressTask);
                }
            });

            videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On natural completion the finish event is tracked before the screen closes,
                    // and for ad types 50007 and 50004 the detail screen follows.
                    adTracker.trackFinish(true, videoLength, true);
                    AdLogger.log(TAG, "onCompletion");
                    finish();
                }
            });

        } catch (Exception e) {
            // Any failure while setting up the player is reported, also to the listener, and the
            // screen closes.
            AdTracker.reportError(vastModel);
            if (listener != null) {
                listener.onError("video play error");
            }
            finish();
        }

    }

    /**
     * 设置音量
     * 
     * @param volume 音量值
     * @param trackEvent 是否跟踪上报
     */
    protected void applyVolume(float volume, boolean trackEvent) {
        // Any volume of 0 counts as muted. The tracker's muted flag and the volume icon for the
        // current orientation follow it.
        muted = volume == 0f;
        adTracker.setMuted(muted);
        if (AudioUtils.isLandscape(this)) {
            landscapeVolume
                    .setImageResource(muted ? R.drawable.vast_volume_off
                            : R.drawable.vast_volume_on);
        } else {
            portraitVolume
                    .setImageResource(muted ? R.drawable.vast_volume_off
                            : R.drawable.vast_volume_on);
        }
        // position is refreshed so a MUTE or UNMUTE event carries the current playback time.
        position = videoPlayer.getCurrentPosition();
        if (trackEvent) {
            adTracker.trackEvent(
                    muted ? AdTracker.TrackingEvent.MUTE
                            : AdTracker.TrackingEvent.UNMUTE, videoLength, position);
        }
        // The player takes a fraction of maximum, so a volume of 7 with a maximum of 15 sets both
        // channels to about 0.47, and 0 gives silence.
        volume = volume / AudioUtils.getMaxVolume(this);
        videoPlayer.setVolume(volume, volume);
    }

}
