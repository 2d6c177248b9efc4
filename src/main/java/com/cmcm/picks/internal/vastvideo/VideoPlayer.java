/*
 * Extends MediaPlayer with one step: it wraps a SurfaceTexture in a Surface and sets that as the
 * video output.
 */
package com.cmcm.picks.internal.vastvideo;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

/** A MediaPlayer that draws into a TextureView's SurfaceTexture. */
public class VideoPlayer extends MediaPlayer {
    public void setSurfaceTexture(SurfaceTexture texture) {
        // Each call creates a new Surface.
        setSurface(new Surface(texture));
    }
}
