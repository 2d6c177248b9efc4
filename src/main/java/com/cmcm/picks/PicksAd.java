/*
 * Pairs a position id, fixed at construction, with the Ad loaded for it; getAd returns null until
 * setAd is called.
 */
package com.cmcm.picks;

import com.cmcm.picks.internal.model.Ad;

/** The ad a PicksLoader hands out, with the position id it was loaded for. */
public class PicksAd {
    private final String posId;
    private Ad ad;

    public PicksAd(String posId) {
        this.posId = posId;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }

    public String getPosId() {
        return posId;
    }
}
