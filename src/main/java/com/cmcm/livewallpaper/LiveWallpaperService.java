/*
 * Runs a Unity player as an Android live wallpaper. The service creates the player once in
 * onCreate and gives the pause/resume manager a pause handler for it. Each engine adds itself to
 * that manager when its surface appears, adds itself again on every visibility change, and removes
 * itself when destroyed. The player is quit in the service's onDestroy.
 */
package com.cmcm.livewallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.unity3d.player.UnityPlayer;
import com.valmetra.unity.androidintegration.UnityLwpLog;
import com.valmetra.unity.androidintegration.UnityPlayerHolder;
import com.valmetra.unity.androidintegration.UnityPlayerPauseHandler;
import com.valmetra.unity.androidintegration.UnityPlayerPauseResumeManager;

/**
 * The theme's live wallpaper: every engine shows the one Unity player, which runs while any
 * engine is visible and pauses when none is.
 */
public class LiveWallpaperService extends WallpaperService {
    private final UnityPlayerPauseResumeManager pauseResumeManager = new UnityPlayerPauseResumeManager();
    private UnityPlayer unityPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        UnityLwpLog.logBuildInfo();
        // Built here because the framework calls onCreateEngine only after onCreate, so every
        // engine finds the player and controller ready.
        unityPlayer = new UnityPlayer(this);
        pauseResumeManager.setUnityController(new UnityPlayerPauseHandler(unityPlayer));
    }

    @Override
    public Engine onCreateEngine() {
        return new UnityEngine();
    }

    @Override
    public void onDestroy() {
        // Quit before super.onDestroy, while the service is still alive.
        unityPlayer.quit();
        super.onDestroy();
    }

    class UnityEngine extends Engine implements UnityPlayerHolder {
        // As onVisibilityChanged last gave it: the framework's own flag is not cleared on detach.
        private boolean visible;

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // The first registration, with the new surface; later visibility changes re-add this
            // engine.
            pauseResumeManager.addHolder(this, holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // A holder already added is counted again with its new visibility.
            pauseResumeManager.addHolder(this, visible ? getSurfaceHolder() : null);
        }

        @Override
        public void onDestroy() {
            // Taken out of the manager before the framework tears the engine down.
            pauseResumeManager.removeHolder(this);
            super.onDestroy();
        }
    }
}
