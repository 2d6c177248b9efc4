/*
 * Shared by the video players and the end card, it holds the playback flags they set and read and
 * sends the VAST tracking pings. trackEvent looks the event up in the model's url map and sends a
 * background GET to each url, ignoring the answer. A set of fired events limits each event to one
 * round of pings. trackClick also resolves the click-through and opens it in a new task.
 */
package com.cmcm.picks.internal.vastvideo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cmcm.picks.internal.UrlResolver;
import com.cmcm.util.HttpHelper;
import com.cmcm.util.ThreadHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The play state of one VAST video ad, shared by the players and the end card; fires each of the
 * model's tracking events once.
 */
public class AdTracker {
    /**
     * Each constant carries the name VAST uses for it in a Tracking element's event attribute.
     */
    public enum TrackingEvent {
        IMPRESSION("impression"), ERROR("error"), CREATE_VIEW("creativeView"), FULL_SCREEN("fullscreen"),
        START("start"), FIRSTQUARTILE("firstQuartile"), MIDPOINT("midpoint"), THIRDQUARTILE("thirdQuartile"),
        COMPLETE("complete"), MUTE("mute"), UNMUTE("unmute"), PAUSE("pause"), RESUME("resume"),
        CLICK_TRACKING("click");

        private final String vastName;

        TrackingEvent(String vastName) {
            this.vastName = vastName;
        }

        /** The event of a VAST Tracking element's event attribute, or null. */
        public static TrackingEvent fromVast(String name) {
            for (TrackingEvent event : values()) {
                // Exact, case-sensitive match; a null name matches nothing because equals(null) is
                // false.
                if (event.vastName.equals(name)) {
                    return event;
                }
            }
            return null;
        }
    }

    private final VastModel vastModel;
    /**
     * Events already sent, so repeated calls for the same event send nothing more.
     */
    private final Set fired = new HashSet();
    private VastModel.CompanionAds companionAd;
    private boolean muted;
    private boolean paused;
    private boolean started;
    /** Set by the incentive player while it holds playback paused; the full-screen one never sets it. */
    private boolean active;
    private boolean finished;
    private boolean visible;
    private boolean dismissed;
    /**
     * Last position the player stored; trackClick passes it along with the click event.
     */
    private int playPosition;

    public AdTracker(VastModel vastModel) {
        this.vastModel = vastModel;
    }

    /**
     * A null list, as for an event the model has no urls for, sends nothing; each url gets its own
     * background task.
     */
    private static void fire(List urls) {
        if (urls == null) {
            return;
        }
        for (final Object url : urls) {
            ThreadHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The answer is read and dropped; a failed ping is not sent again.
                    HttpHelper.getString((String) url);
                }
            });
        }
    }

    public void trackEvent(TrackingEvent event, int videoLength, int position) {
        // Set.add returns false for an event already in the set, so each event pings at most once
        // per tracker.
        if (fired.add(event)) {
            // A map with no entry for the event gives null here, which fire skips.
            fire((List) vastModel.getReportEventUrls().get(event));
        }
    }

    public void trackStart(int videoLength, int position) {
        // Both calls are deduplicated, so calling trackStart again after a pause sends nothing
        // new.
        trackEvent(TrackingEvent.IMPRESSION, videoLength, position);
        trackEvent(TrackingEvent.START, videoLength, position);
    }

    /**
     * completed decides whether COMPLETE fires; finished is stored on its own, so a video can be
     * marked finished without the complete ping.
     */
    public void trackFinish(boolean completed, int videoLength, boolean finished) {
        if (completed) {
            // The video length is passed as the position, marking the end of playback.
            trackEvent(TrackingEvent.COMPLETE, videoLength, videoLength);
        }
        this.finished = finished;
    }

    /** Fires click tracking, resolves the click-through to its final url and opens it. */
    public void trackClick(final Context context) {
        // Sent before the url is resolved, so the click is counted even if resolving fails.
        trackEvent(TrackingEvent.CLICK_TRACKING, 0, playPosition);
        new UrlResolver(vastModel.getClickThrough(), new UrlResolver.ResolveCallback() {
            @Override
            public void onResolved(String url) {
                // A null result from the resolver opens nothing.
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Needed because the context may not be an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }).resolve();
    }

    public static void reportError(VastModel model) {
        // No fired-set check here, so every call pings the error urls again.
        fire((List) model.getReportEventUrls().get(TrackingEvent.ERROR));
    }

    public VastModel getVastModel() {
        return vastModel;
    }

    public VastModel.CompanionAds getCompanionAd() {
        return companionAd;
    }

    public void setCompanionAd(VastModel.CompanionAds companionAd) {
        this.companionAd = companionAd;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /** A finished video has nothing left to pause. */
    public boolean shouldSkipPause() {
        // Returns finished, so once trackFinish stores true the players skip pausing.
        return finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }
}
