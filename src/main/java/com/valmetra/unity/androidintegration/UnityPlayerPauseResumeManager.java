/*
 * Keeps a set of holders and drives a pause handler from how many of them are visible. Only
 * addHolder acts: it recounts visible holders, hands over the surface, then pauses at zero visible
 * or resumes above zero. It acts only when the count differs from the last one it recorded.
 * removeHolder just drops the holder, so its effect appears at the next addHolder. Nothing happens
 * until setUnityController has supplied a handler.
 */
package com.valmetra.unity.androidintegration;

import android.view.SurfaceHolder;

import java.util.HashSet;
import java.util.Set;

public class UnityPlayerPauseResumeManager {
    private final Set<UnityPlayerHolder> holders = new HashSet<UnityPlayerHolder>();

    private UnityPlayerPauseHandler unityController;

    /**
     * Starts at 0, so a first addHolder with no visible holders sees no change and does not pause.
     */
    private int lastVisibleCount;
    private boolean noneVisible;

    public int getHolderCount() {
        return holders.size();
    }

    /**
     * Rescans every holder on each call rather than caching a count.
     */
    public int getVisibleHolderCount() {
        int count = 0;
        for (UnityPlayerHolder holder : holders) {
            if (holder.isVisible()) {
                count++;
            }
        }
        return count;
    }

    public void removeHolder(UnityPlayerHolder holder) {
        holders.remove(holder);
    }

    public void setUnityController(UnityPlayerPauseHandler unityController) {
        this.unityController = unityController;
    }

    /**
     * Registers the holder and pauses or resumes the player when the number of visible holders changes.
     * Returns true if the pause/resume state was updated.
     */
    public boolean addHolder(UnityPlayerHolder holder, SurfaceHolder surfaceHolder) {
        // Adding a holder already in the set (by equals/hashCode) does not duplicate it, but the
        // counts are still re-evaluated.
        holders.add(holder);

        int visibleHoldersCount = getVisibleHolderCount();

        if (unityController != null) {
            if (UnityLwpLog.isDebugEnabled()) {
                UnityLwpLog.logVerbose("UnityPlayerPauseResumeManager: visibleHoldersCount: " + visibleHoldersCount);
            }

            // The surface is passed on before the change check, so it updates even when the method
            // returns false.
            if (surfaceHolder != null) {
                unityController.setSurface(surfaceHolder);
            }

            // Example: last 0, now 1 resumes; another add still at 1 returns false; a later count
            // of 0 pauses.
            boolean changed = visibleHoldersCount != lastVisibleCount;
            if (changed) {
                noneVisible = visibleHoldersCount <= 0;

            } else {
                return false;
            }

            if (noneVisible) {
                unityController.pause();

            } else {
                unityController.resume();
            }

            lastVisibleCount = visibleHoldersCount;
        } else {
            // Without a handler, lastVisibleCount stays unchanged and later calls compare against
            // the old value.
            return false;
        }

        return true;
    }
}
