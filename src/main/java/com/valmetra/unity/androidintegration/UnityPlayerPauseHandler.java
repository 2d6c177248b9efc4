/*
 * Holds one UnityPlayer given at construction and forwards calls to it: setSurface passes the
 * holder's current surface to displayChanged, and pause and resume call the player's own methods
 * directly.
 */
package com.valmetra.unity.androidintegration;

import android.view.SurfaceHolder;

import com.unity3d.player.UnityPlayer;

/**
 * Drives one Unity player for UnityPlayerPauseResumeManager.
 */
public class UnityPlayerPauseHandler {
    private final UnityPlayer unityPlayer;

    public UnityPlayerPauseHandler(UnityPlayer unityPlayer) {
        this.unityPlayer = unityPlayer;
    }

    public void setSurface(SurfaceHolder surfaceHolder) {
        unityPlayer.displayChanged(0, surfaceHolder.getSurface());
    }

    public void pause() {
        unityPlayer.pause();
    }

    public void resume() {
        unityPlayer.resume();
    }
}
