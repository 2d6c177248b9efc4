/*
 * Shows a theme preview that is either a looping video or an engine-rendered image pager with a
 * UnityPlayer behind it; which one is decided once in onFinishInflate by asking the hosting
 * ThemeBaseActivity. The host fills it through setThemeData, setPageData and setLauncherStatus,
 * then drives it with the pause, resume, release, visibility and download-progress methods. Touch,
 * generic motion, configuration, window focus and low-memory signals are passed on to the
 * UnityPlayer when one exists. isPaused and pendingRefresh link pauseTheme, resumeTheme and
 * refreshPager, and activeButton records which apply button the button-animation methods act on.
 * Views are looked up in onFinishInflate, so most public methods need inflation to be finished and
 * a context that is a ThemeBaseActivity.
 */
package com.telbenex.launcher.theme.base.view;

import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.coreapi.scene.EngineScene;
import com.censivn.C3DEngine.view.EngineGLView;
import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.cmbase.utils.TaskQueue;
import com.telbenex.launcher.theme.base.PrivacyConsentActivity;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.ThemeBaseActivity;
import com.telbenex.launcher.theme.base.alarmpreview.ImagePagerContainer;
import com.telbenex.launcher.theme.base.report.StatsReporter;
import com.telbenex.launcher.widget.TextProgressBar;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens to clicks on its own buttons and the privacy-revoke icon, and to one global layout pass
 * to size the background image.
 */
public class ThemeDetail extends FrameLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private ImageView backgroundImage;
    private ImagePagerContainer themePager;
    private PageIndicator pageIndicator;
    private TextView tipsText;
    /**
     * Single apply button whose tip and text come from setLauncherStatus; it is hidden while the
     * two-button container is shown.
     */
    private CustomTextView applyButton;
    /**
     * Holds the separate launcher and locker apply buttons used for the
     * CanApplyWithRecommendLocker status.
     */
    private RelativeLayout btnContainer;
    private CustomTextView launcherApplyButton;
    private CustomTextView lockerApplyButton;
    /**
     * Apply button currently in use: set to applyButton by setApplyBtnVisible(true) or to
     * launcherApplyButton by setBtnContainerVisible(true), and never reset to null. The update,
     * show, animate and hide methods act on it only while it is visible.
     */
    private CustomTextView activeButton;
    private OnClickListener themeClickListener;
    private TextProgressBar downloadProgressBar;

    private List themeItems;
    /**
     * Preview pages from setPageData; their count also decides how many indicator markers are
     * created.
     */
    private List pageList;

    /**
     * Only stored and returned through its setter and getter here.
     */
    private boolean isAutoApply = false;

    private EngineGLView engineView;
    /**
     * Limits the drag statistic to one report per drag; it is cleared when the pager settles back
     * to idle.
     */
    private boolean pageReported = false;
    /**
     * True from the first prepare until an error or a pause; reportVideoPlay reads it to choose
     * the reported play state.
     */
    private boolean isVideoPlaying = false;
    private Engine engineManager;
    private boolean isPaused = false;
    /**
     * Set when refreshPager is called while paused, so resumeTheme can run the refresh later.
     */
    private boolean pendingRefresh = false;
    private boolean europeAgreed = false;
    /**
     * Set only in onFinishInflate, and only in the Europe region when consent is not yet stored;
     * the dialog is shown on attach and handles back presses only while this is true.
     */
    private boolean needsEuropeProtocol = false;
    /**
     * onFinishInflate reads this when deciding whether to create the dialog, so it affects that
     * step only if set before inflation finishes; onAttachedToWindow and handleBackPressed read it
     * later.
     */
    private boolean fromLoading = false;
    private EuropePrivacyDialog consentDialog;
    /**
     * Drawn in onDraw before the normal view drawing when it is non-null.
     */
    private Drawable backgroundDrawable;
    private PreviewFrameLayout previewContent;
    private UnityPlayer unityPlayer;
    private ImageView privacyRevokeButton;
    private SharedPreferences preferences;
    /**
     * Makes releaseEngine pause the UnityPlayer instead of quitting it.
     */
    private boolean startThemeResultActivity = false;

    private VideoView videoView;
    private Uri videoUri;
    /**
     * Milliseconds of video from completed loops; the current position is added to it when
     * reporting, and pauseTheme sets it back to zero.
     */
    private int playedDuration;
    /**
     * Placeholder drawn on the video view until the player is prepared.
     */
    public Drawable videoBackground;

    public ThemeDetail(Context context) {
        this(context, null);
    }

    public ThemeDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the consent dialog and its listener. Accepting only sets europeAgreed;
     * needsEuropeProtocol keeps its value, and declining does nothing here.
     */
    private void initConsentDialog() {
        consentDialog = new EuropePrivacyDialog(getContext());
        consentDialog.setListener(new EuropePrivacyDialog.ConsentListener() {
            @Override
            public void onAccepted() {
                europeAgreed = true;
            }

            @Override
            public void onDeclined() {

            }
        });
    }

    /**
     * Casts the context on every call, so it throws ClassCastException if the host is not a
     * ThemeBaseActivity; clicks, pause, resume and the visibility methods all pass through here.
     */
    private boolean isVideoTheme() {
        return ((ThemeBaseActivity) getContext()).isVideoTheme();
    }

    /**
     * setBackground exists only from API 16, so older versions use the deprecated
     * setBackgroundDrawable instead.
     */
    private void setViewBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Same version split for removing the listener; the lint warning is suppressed because the
     * newer call sits behind the version check.
     */
    @SuppressLint("NewApi")
    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Every touch reaching this layout is given to the UnityPlayer first and then dispatched
     * normally, so child views still receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (unityPlayer != null)
            unityPlayer.injectEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public boolean getIsAutoApply() {
        return isAutoApply;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The dialog is shown 500 ms after attach only when consent is still missing and the view
        // was not opened from loading; it is marked as not the second placement before showing.
        if (needsEuropeProtocol && !fromLoading && consentDialog != null) {
            TaskQueue.postDelayed(0, new Runnable() {
                @Override
                public void run() {
                    consentDialog.setPlaceSecond(false);
                    consentDialog.show();
                }
            }, 500L);

        }
    }

    /**
     * For image themes the pager is released before any click is handled, including the revoke
     * icon and the apply buttons.
     */
    @Override
    public void onClick(View v) {
        if(!isVideoTheme()) {
            themePager.release();
        }
        if (v == privacyRevokeButton) {
            StatsReporter.report(true, "beautify_privacy", "showcase", "0", "place", "1", "click", "0");
            StatsReporter.report(true, "beautify_theme_detail", "click", "32");
            // The stored preference is read again here rather than the europeAgreed field. With
            // consent stored in the Europe region the consent activity opens; outside that region,
            // or without stored consent, the dialog is shown, created on first use.
            if (CmUtils.isEuropeRegion(getContext()) && preferences.getBoolean("isAgreeEuropeUnionProtocol", false)) {
                Intent intent = new Intent(getContext(), PrivacyConsentActivity.class);
                intent.putExtra("from", "from_detail");
                getContext().startActivity(intent);
            } else {
                if (consentDialog == null) {
                    initConsentDialog();
                }
                consentDialog.show();
            }
        }
        // Every click, revoke clicks included, is then passed on to the host's listener.
        if (themeClickListener != null)
            themeClickListener.onClick(v);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (unityPlayer != null)
            unityPlayer.configurationChanged(newConfig);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawable is painted under everything that super draws.
        if (backgroundDrawable != null)
            backgroundDrawable.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This preferences file holds the consent flag that onClick reads too.
        preferences = getContext().getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE);
        if (CmUtils.isEuropeRegion(getContext())) {
            europeAgreed = preferences.getBoolean("isAgreeEuropeUnionProtocol", false);
            needsEuropeProtocol = !europeAgreed;
            // The revoke icon is only looked up and shown in the Europe region; elsewhere the
            // field stays null and the icon keeps its layout visibility.
            privacyRevokeButton = (ImageView) findViewById(R.Ids.iv_europe_policy_revoke);
            privacyRevokeButton.setOnClickListener(this);
            privacyRevokeButton.setVisibility(View.VISIBLE);
        }
        // The dialog is created here only when consent is still missing (onClick creates it once
        // consent is revoked). onAttachedToWindow and handleBackPressed check the same flags
        // before using it.
        if (needsEuropeProtocol && !fromLoading) {
            initConsentDialog();
        }
        backgroundImage = (ImageView) findViewById(R.Ids.theme_background);
        tipsText = (TextView) findViewById(R.Ids.theme_tips);
        applyButton = (CustomTextView) findViewById(R.Ids.theme_controll);
        applyButton.setOnClickListener(this);

        btnContainer = (RelativeLayout) findViewById(R.Ids.btn_container);
        pageIndicator = (PageIndicator) findViewById(R.Ids.indicator_view);
        backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
        previewContent = (PreviewFrameLayout) findViewById(R.Ids.preview_content);
        // Video themes only get a VideoView; themePager, unityPlayer and both extra apply buttons
        // are created or looked up only in the else branch.
        if(isVideoTheme()) {
            videoUri = ((ThemeBaseActivity) getContext()).themeUri;
            videoBackground = ((ThemeBaseActivity)getContext()).dialogBackground;
            videoView = new VideoView(getContext());
            setViewBackground(videoView, videoBackground);
            // Stacks the video surface as a media overlay above ordinary surface views while still
            // behind the window.
            videoView.setZOrderMediaOverlay(true);
            videoView.setVideoURI(videoUri);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Prepare can fire more than once, so the start is reported only when not
                    // already marked as playing; clearing the background then uncovers the video.
                    if(!isVideoPlaying) {
                        isVideoPlaying = true;
                        reportVideoPlay();
                    }
                    setViewBackground(videoView, null);
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The stop is reported with the played time so far; returning false leaves
                    // VideoView to apply its default error handling.
                    isVideoPlaying = false;
                    reportVideoPlay();
                    return false;
                }
            });

            // Loop the video and keep the total played time for the statistics
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Example: a 15000 ms clip completing twice gives 30000, and with the player
                    // at 4000 ms the next report says 34 seconds.
                    playedDuration += mp.getDuration();
                    videoView.start();

                }
            });
            previewContent.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Reuses the process-wide Engine when one exists and creates one otherwise.
            engineManager = Engine.getInstance();
            if (engineManager == null) {
                engineManager = new Engine(getContext());
            }

            engineView = engineManager.getEngineView();
            // The engine view is shared through the Engine instance and may still be attached
            // to an earlier layout. A view can have only one parent, so it is detached here, or
            // the addView below would throw.
            ViewGroup parent = (ViewGroup) engineView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            // UnityPlayer needs the hosting Activity, so the cast throws for any other context.
            unityPlayer = new UnityPlayer((Activity) getContext());
            // The engine surface is put on top of the window, and the UnityPlayer is inserted at
            // index 0 so it sits behind the engine view in the preview container.
            engineView.setZOrderOnTop(true);
            previewContent.addView(engineView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            previewContent.addView(unityPlayer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The pager is also the engine's scene, so the cast below relies on
            // ImagePagerContainer being an EngineScene.
            themePager = new ImagePagerContainer(engineManager);
            themePager.setPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        if (!pageReported) {
                            StatsReporter.report(false, "beautify_theme_detail", "click", "13", "inlet", "2");
                            pageReported = true;
                        }
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        pageReported = false;
                    }
                }

                @Override
                public void onPageSelected(int page) {
                    // Page index and marker index match directly.
                    pageIndicator.setActiveMarker(page);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
            });
            engineManager.getEngine().setScene((EngineScene) themePager);

            // These two buttons exist only on the engine path, so other methods null-check them.
            lockerApplyButton = (CustomTextView) findViewById(R.Ids.btn_apply_to_locker);
            lockerApplyButton.setOnClickListener(this);

            launcherApplyButton = (CustomTextView) findViewById(R.Ids.btn_apply_to_launcher);
            launcherApplyButton.setOnClickListener(this);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (unityPlayer != null)
            unityPlayer.injectEvent(event);
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first so the sizing runs once. Example: a view 1080 px wide and
        // a 720x1280 drawable give ratio 1.5 and a height of 1920 px.
        if (backgroundImage != null) {
            removeGlobalLayoutListener(backgroundImage, this);
            Resources resources = getResources();
            Drawable preview = resources.getDrawable(R.Drawable.theme_bg);
            int imageWidth = backgroundImage.getWidth();
            int w = preview.getIntrinsicWidth();
            int h = preview.getIntrinsicHeight();
            // Scale the height so the background keeps its aspect ratio at the view's width
            float ratio = imageWidth * 1.0f / w;
            int imageHeight = (int) (h * ratio);
            // The cast requires backgroundImage to sit directly in a FrameLayout.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
            lp.height = imageHeight;
            backgroundImage.setLayoutParams(lp);
            backgroundImage.setImageDrawable(preview);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches handled by this layout itself are injected into the UnityPlayer here as well.
        if (unityPlayer != null)
            unityPlayer.injectEvent(event);
        return super.onTouchEvent(event);
    }

    public void setApplyBtnVisible(boolean visible) {
        applyButton.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            activeButton = applyButton;
        }
    }

    public void setBlurBackground(Drawable background) {
        // A null background leaves the current one unchanged.
        if (background != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(background);
            } else {
                setBackgroundDrawable(background);
            }
        }
    }

    public void setBtnContainerVisible(boolean visible) {
        btnContainer.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            activeButton = launcherApplyButton;
        }
    }

    public void setIsAutoApply(boolean isAutoApply) {
        this.isAutoApply = isAutoApply;
    }

    public void setIsFromLoading(boolean fromLoading) {
        this.fromLoading = fromLoading;
    }

    /**
     * Each call first resets to the single-button layout, which sets activeButton to applyButton.
     * For CanApplyWithRecommendLocker the container is then shown, so activeButton ends as
     * launcherApplyButton while applyButton is hidden.
     */
    public void setLauncherStatus(ThemeBaseActivity.ThemeStatus status) {
        // Zero means the tips text is not changed; CanApply and BigThemeNeedUpdate hide it and
        // keep its old text.
        int tipsId = 0;
        int buttonTextId = 0;
        setBtnContainerVisible(false);
        setApplyBtnVisible(true);
        switch (status) {
            case NeedUpdate:
                tipsText.setVisibility(VISIBLE);
                tipsId = R.Strings.laucher_guide_content_word;
                buttonTextId = R.Strings.theme_detail_btn_update;
                break;
            case UnInstall:
                tipsText.setVisibility(VISIBLE);
                tipsId = R.Strings.laucher_guide_uninstall_word;
                buttonTextId = R.Strings.launcher_guide_install;
                break;
            case CanApply:
            case BigThemeNeedUpdate:
                tipsText.setVisibility(GONE);
                buttonTextId = R.Strings.theme_detail_btn_apply;
                break;
            case CanApplyWithRecommendLocker:
                setBtnContainerVisible(true);
                setApplyBtnVisible(false);
                tipsText.setVisibility(GONE);
                buttonTextId = R.Strings.theme_detail_btn_apply;
                break;
        }
        if (tipsId != 0) {
            String tips = getContext().getString(tipsId);
            try {
                // Removes every newline so the tip shows as one run of text, e.g. "a\nb" becomes
                // "ab"; any failure keeps the unchanged string.
                Pattern pattern = Pattern.compile("\n");
                Matcher matcher = pattern.matcher(tips);
                tips = matcher.replaceAll("");
            } catch (Exception e) {
                // ignore
            }
            tipsText.setText(tips);
        }
        // The text is set even when the button is hidden, so it is ready if the single-button
        // layout returns.
        applyButton.setText(buttonTextId);
    }

    public void setOnThemeClickListener(OnClickListener l) {
        themeClickListener = l;
        // On the engine path the pager's items also get this listener, so it must be called after
        // onFinishInflate.
        if(!((ThemeBaseActivity)getContext()).isVideoTheme()) {
            themePager.setOnItemClickListener(l);
        }
    }

    public void setStartThemeResultActivityFlag(boolean b) {
        startThemeResultActivity = b;
    }

    /**
     * Runs through TaskQueue; the bar is looked up lazily, and a layout without one leaves the
     * apply button as it is.
     */
    public void initDownloadProgress() {
        TaskQueue.post(0, new Runnable() {
            @Override
            public void run() {
                downloadProgressBar = (TextProgressBar) findViewById(R.Ids.cml_download_pb);
                if(downloadProgressBar == null) {
                    return;
                }
                downloadProgressBar.setProgressDrawable(getResources().getDrawable(R.Drawable.theme_btn_bg_progress));

                downloadProgressBar.setVisibility(VISIBLE);
                applyButton.setVisibility(GONE);
            }
        });
    }

    /**
     * Returns false when the consent dialog took the back press, and true to let the host handle
     * it.
     */
    public boolean handleBackPressed() {
        boolean result = true;
        if (needsEuropeProtocol && !fromLoading && consentDialog != null && consentDialog.isShowing()) {
            consentDialog.onBackPressed();
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Acts only while the bar is visible; dropping the reference makes later setDownloadProgress
     * calls do nothing until initDownloadProgress runs again, and the apply button comes back
     * showing the download text.
     */
    public void resetDownloadProgress() {
        TaskQueue.post(0, new Runnable() {
            @Override
            public void run() {
                if (downloadProgressBar != null) {
                    if (downloadProgressBar.getVisibility() == VISIBLE) {
                        downloadProgressBar.setVisibility(GONE);
                        downloadProgressBar = null;
                        applyButton.setVisibility(VISIBLE);
                        applyButton.setText(R.Strings.theme_detail_btn_download);
                    }
                }
            }
        });
    }

    public boolean isBtnContainerVisible() {
        return (btnContainer != null && btnContainer.getVisibility() == VISIBLE);
    }

    /**
     * Scrolls to the first page 100 ms later on the engine's handler; this needs
     * Engine.getInstance() to be non-null.
     */
    public void refreshPager() {
        if (!isPaused) {
            Engine.getInstance().getHandler().runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (themePager != null) {
                        themePager.scrollToFirst();
                    }
                }
            }, 100L);


        } else {
            // Deferred until the view is resumed
            pendingRefresh = true;
        }
    }

    /**
     * Pausing keeps the UnityPlayer usable while the result activity is shown, otherwise it is
     * quit; any exception from either call is swallowed.
     */
    public void releaseEngine() {
        if(applyButton != null)
            applyButton.hide();
        try {
            if (unityPlayer != null) {
                if (startThemeResultActivity) {
                    unityPlayer.pause();
                } else {
                    unityPlayer.quit();
                }
            }
        } catch (Exception ex) {

        }
    }

    public void updateActiveButton() {
        if (activeButton != null && activeButton.getVisibility() == View.VISIBLE)
            activeButton.refresh();
    }

    /**
     * Marks the view paused so refreshPager defers its work, and hides the visible apply buttons.
     */
    public void pauseTheme() {
        if (unityPlayer != null) {
            unityPlayer.pause();
        }
        if(isVideoTheme()) {
            // A playing video reports its played time as stopped, then the time restarts from zero
            // on every pause.
            if (isVideoPlaying) {
                isVideoPlaying = false;
                reportVideoPlay();
            }
            playedDuration = 0;
            // Stops playback and releases the video player.
            videoView.stopPlayback();
        }
        isPaused = true;
        hideApplyButtons();
    }

    /**
     * Resumes Unity or restarts the video, then runs a refresh that was deferred while paused.
     */
    public void resumeTheme() {
        if (unityPlayer != null) {
            unityPlayer.resume();
            unityPlayer.requestFocus();
        }
        if(isVideoTheme()) {
            videoView.start();
        }
        isPaused = false;
        if (pendingRefresh) {
            refreshPager();
            pendingRefresh = false;
        }
    }

    public void showEngine() {
        // Turns pager scrolling back on and shows the UnityPlayer's first child, which the cast
        // requires to be a SurfaceView.
        if (!isVideoTheme()) {
            themePager.setScrollEnabled(true);
            if (unityPlayer != null && unityPlayer.getChildCount() > 0) {
                ((SurfaceView) unityPlayer.getChildAt(0)).setVisibility(VISIBLE);
            }
        } else {
            videoView.setVisibility(VISIBLE);
        }
    }

    /**
     * Posted through TaskQueue; does nothing while no bar has been set up.
     */
    public void setDownloadProgress(final int progress) {
        TaskQueue.post(0, new Runnable() {
            @Override
            public void run() {
                if (downloadProgressBar != null) {
                    downloadProgressBar.setProgress(progress);
                }
            }
        });
    }

    public void notifyWindowFocus(boolean isFocus) {
        if (unityPlayer != null)
            unityPlayer.windowFocusChanged(isFocus);
    }

    /**
     * Only visible buttons get the hide call; launcherApplyButton is not touched here.
     */
    public void hideApplyButtons() {
        if(applyButton != null && applyButton.getVisibility() == View.VISIBLE) {
            applyButton.hide();
        }
        if (lockerApplyButton != null && lockerApplyButton.getVisibility() == View.VISIBLE) {
            lockerApplyButton.hide();
        }
    }

    /**
     * launcherApplyButton is shown without a visibility check, unlike the other two.
     */
    public void showApplyButtons() {
        if(applyButton != null && applyButton.getVisibility() == View.VISIBLE) {
            applyButton.show();
        }
        if(lockerApplyButton != null && lockerApplyButton.getVisibility() == View.VISIBLE) {
            lockerApplyButton.show();
        }
        if (launcherApplyButton != null) {
            launcherApplyButton.show();
        }
    }

    public void releaseMemory() {
        if (unityPlayer != null) {
            unityPlayer.lowMemory();
        }
    }

    public void showActiveButton() {
        if (activeButton != null && activeButton.getVisibility() == View.VISIBLE) {
            activeButton.showAnimated();
        }
    }

    /**
     * Reports "0" while playing and "1" otherwise, with whole seconds from integer division, e.g.
     * 34500 ms gives 34.
     */
    public void reportVideoPlay() {
        StatsReporter.report(false,"beautify_unityvideo","play", isVideoPlaying ? "0" : "1", "playtime", ""+(playedDuration + videoView.getCurrentPosition())/1000);
    }

    /**
     * Only the critical running-memory level is passed on to Unity.
     */
    public void handleMemoryLevel(int level) {
        if (ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL == level) {
            if (unityPlayer != null) {
                unityPlayer.lowMemory();
            }
        }
    }

    public void setThemeData(int iconRes, String themeName, String desc, String filePath, List items) {
        // The dialog gets the icon and name only when it exists.
        if (consentDialog != null) {
            consentDialog.setThemeInfo(iconRes, themeName);
        }
        themeItems = items;
    }

    /**
     * previewPages must not be null. Its size is read before the pager gets the data.
     */
    public void setPageData(List backgroundPages, List previewPages) {
        // Example: three preview pages give four markers, 0 to 3; with one page or none the
        // indicator turns INVISIBLE and keeps its space.
        this.pageList = previewPages;
        if (this.pageList.size() <= 1) {
            pageIndicator.setVisibility(View.INVISIBLE);
        } else {
            // One extra marker for the trailing page
            for(int i = 0; i < this.pageList.size() + 1; i ++) {
                pageIndicator.addMarker(i, new PageIndicator.Marker(R.Drawable.ic_pageindicator_current,R.Drawable.ic_pageindicator_default), true);
            }

            pageIndicator.refresh();
            pageIndicator.setActiveMarker(0);
        }
        // The pager gets the data even when the indicator is hidden.
        themePager.setData(backgroundPages, this.pageList);
    }

    public void setEngineVisible(boolean visible) {
        // Pager scrolling is always turned off here. With visible true the Unity surface becomes
        // INVISIBLE; with false it stays visible but leaves the top Z order.
        if(!isVideoTheme()) {
            themePager.setScrollEnabled(false);
            if(unityPlayer != null && unityPlayer.getChildCount() > 0) {
                SurfaceView glView = (SurfaceView) unityPlayer.getChildAt(0);
                if (visible)
                    glView.setVisibility(INVISIBLE);
                else
                    glView.setZOrderOnTop(false);
            }
        } else {
            videoView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Does nothing unless the active button exists and is visible; the listener is passed straight
     * to its animation.
     */
    public void animateActiveButton(final boolean visible, final AnimatorListenerAdapter listener) {
        if (activeButton != null && activeButton.getVisibility() == View.VISIBLE) {
            activeButton.animate(visible, listener);
        }
    }

    /**
     * Same visibility check, then animates the active button out without a listener.
     */
    public void hideActiveButton() {
        if (activeButton != null && activeButton.getVisibility() == View.VISIBLE) {
            activeButton.animate(false, null);
        }
    }
}
