/*
 * The callbacks for a rewarded video ad's life on screen; only onError carries data, a reason
 * string.
 */
package com.cmcm.picks.internal.vastvideo;

/** Hears what happens to a rewarded video ad on screen. */
public interface VideoAdListener {
    void onShow();

    void onClick();

    void onClose();

    void onError(String reason);
}
