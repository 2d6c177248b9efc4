/*
 * Declares a single no-argument callback method for change notifications.
 */
package com.valmetra.unity.androidintegration;

public interface PauseResumeCallback {
    void onChanged();
}
