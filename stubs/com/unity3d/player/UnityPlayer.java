// Stand-in for the Unity player (com.unity3d.player.UnityPlayer): a FrameLayout whose first child
// is the SurfaceView Unity would render the 3D scene into. There is no Unity runtime, so nothing is
// rendered: the player only keeps its running state and the surface it is given.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Keeps only a running flag and the last surface given to displayChanged; injectEvent returns that
 * flag and does nothing with the event.
 */
public class UnityPlayer extends FrameLayout {
    private boolean running;
    private Surface surface;

    public UnityPlayer(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    /** Stops the player for good and lets its surface view go. */
    public void quit() {
        running = false;
        surface = null;
        removeAllViews();
    }

    /** Renders into the given surface from now on (index 0 is the main display). */
    public void displayChanged(int index, Surface surface) {
        this.surface = surface;
    }

    /** True when the running player takes the event. */
    public boolean injectEvent(InputEvent event) {
        return running;
    }

    public void configurationChanged(Configuration newConfig) {
        // no scene to lay out again
    }

    public void windowFocusChanged(boolean hasFocus) {
        // no scene to pause on focus loss
    }

    public void lowMemory() {
        // no scene resources to free
    }
}
