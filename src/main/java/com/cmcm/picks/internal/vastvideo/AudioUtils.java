/*
 * Static queries about the music stream's volume and the screen's size class and orientation, each
 * reading a fresh system service or configuration.
 */
package com.cmcm.picks.internal.vastvideo;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;

public class AudioUtils {
    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The music stream's volume, in its own steps. */
    public static float getVolume(Context context) {
        // Returned as a float so callers can divide by getMaxVolume: 7 of 15 steps gives about
        // 0.47.
        return audio(context).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static float getMaxVolume(Context context) {
        return audio(context).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static boolean isTablet(Context context) {
        // The masked size is compared with >=, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
