/*
 * Loads a configured list of Facebook interstitial, Facebook native and AdMob interstitial ads all
 * at once, then offers the loaded ad that ranks first in the configured order. The constructor
 * builds the ads and sets itself or an AdMobListener as their listener, and load() starts every
 * request. Each load or failure callback records an AdSlot in loadedAds or failedAds and decides
 * whether to report a result to the Listener. Once a result is reported, finished is set and later
 * callbacks are ignored. isReady(), getAdSource() and show() all act on the loaded slot with the
 * lowest index.
 */
package com.telbenex.launcher.theme.ad;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telbenex.base.volley.VolleyInit;
import com.telbenex.launcher.theme.base.view.NativeAdDialog;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAdManager implements InterstitialAdListener, AdProvider {

    private Context context;
    private NativeAdDialog nativeAdDialog;
    /**
     * Mixed SDK ad objects kept in infos order; a position here is the index stored in every
     * AdSlot, and a lower position means higher priority.
     */
    private List ads = new ArrayList(); // Ad Object list
    private List<AdSlot> failedAds = new ArrayList<AdSlot>(); // failed Ad list
    private List<AdSlot> loadedAds = new ArrayList<AdSlot>(); // loaded Ad list

    /**
     * Set only when a result is reported, and only while a listener is present; once true, every
     * load and error callback returns at once and getAdSource() can answer.
     */
    private boolean finished = false;
    /**
     * Incremented together with each add to failedAds, so it always equals failedAds.size().
     */
    private int failedCount = 0;

    /**
     * Set this before load(): while it is null no result is reported and finished stays false.
     */
    private Listener listener;

    /**
     * Only the names fb_high, fb_low, google and fb_native are kept and other entries are dropped,
     * so a position in ads can differ from the position in infos. A null or empty list leaves ads
     * empty and context null.
     */
    public InterstitialAdManager(Context context, List<AdPlace.AdInfo> infos) {
        if (infos != null && infos.size() != 0) {
            this.context = context;
            VolleyInit.init(context.getApplicationContext());
            int size = infos.size();
            for (int i = 0; i < size; i++) {
                AdPlace.AdInfo info = infos.get(i);

                // Both names build the same Facebook interstitial type and are handled alike from
                // here on.
                if ("fb_high".equals(info.name) || "fb_low".equals(info.name)) {
                    com.facebook.ads.InterstitialAd ad = new com.facebook.ads.InterstitialAd(context, info.parameter);
                    ad.setAdListener(this);
                    ads.add(ad);
                } else if ("google".equals(info.name)) {
                    InterstitialAd ad = new InterstitialAd(context);
                    ad.setAdUnitId(info.parameter);
                    // Each AdMob ad needs its own listener object because AdMob load callbacks
                    // carry no ad reference; the Facebook callbacks pass the Ad, so this manager
                    // serves all of them.
                    ad.setAdListener(new AdMobListener(ad));
                    ads.add(ad);
                } else if ("fb_native".equals(info.name)) {
                    NativeAd nativeAd = new NativeAd(context, info.parameter);
                    nativeAd.setAdListener(this);
                    ads.add(nativeAd);
                }
            }
        }
    }

    @Override
    public boolean isReady() {
        // Only the lowest-index loaded ad is checked; other loaded ads are not consulted.
        if (loadedAds.size() > 0) {
            Object firstAd = getFirstLoadedAd();
            if (firstAd instanceof InterstitialAd) {
                return ((InterstitialAd) firstAd).isLoaded();
            } else if (firstAd instanceof com.facebook.ads.InterstitialAd) {
                return ((com.facebook.ads.InterstitialAd) firstAd).isAdLoaded();
            } else if (firstAd instanceof NativeAd) {
                // Its dialog is shown only once, so the ad is used up once it has been.
                return nativeAdDialog == null && ((NativeAd) firstAd).isAdLoaded();
            }
        }
        return false;
    }

    @Override
    public String getAdSource() {
        String resultAdSource = null;
        // Stays null until a result has been reported, even if some ad has already loaded.
        if (finished && loadedAds.size() > 0) {
            Object firstAd = getFirstLoadedAd();
            if (firstAd instanceof InterstitialAd) {
                resultAdSource = "googleinterstitialAd";
            } else if (firstAd instanceof com.facebook.ads.InterstitialAd) {
                resultAdSource = "fbinterstitialAd";
            } else if (firstAd instanceof NativeAd) {
                resultAdSource = "fbnativeAd";
            }
        }
        return resultAdSource;
    }

    @Override
    public void show() {
        if (loadedAds.size() > 0) {
            Object firstAd = getFirstLoadedAd();
            // If the chosen ad no longer reports itself loaded, nothing is shown and the next
            // loaded ad is not tried.
            if (firstAd instanceof InterstitialAd) {
                InterstitialAd ad = (InterstitialAd) firstAd;
                if (ad.isLoaded()) {
                    ad.show();
                }
            } else if (firstAd instanceof com.facebook.ads.InterstitialAd) {
                com.facebook.ads.InterstitialAd ad = (com.facebook.ads.InterstitialAd) firstAd;
                if (ad.isAdLoaded()) {
                    ad.show();
                }
            } else if (firstAd instanceof NativeAd) {
                NativeAd nativeAd = (NativeAd) firstAd;
                // The dialog is built once and kept, so a second show() of a native ad does
                // nothing, and isReady() returns false from then on.
                if (nativeAdDialog == null) {
                    nativeAdDialog = new NativeAdDialog(context);
                    nativeAdDialog.setNativeAd(nativeAd);
                    nativeAdDialog.show();
                }
            }
        }
    }

    @Override
    public void load() {
        // Every ad is requested at the same time; results arrive through the callbacks in any
        // order.
        if (ads != null && ads.size() > 0) {
            for (Object ad : ads) {
                if (ad instanceof InterstitialAd) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    ((InterstitialAd) ad).loadAd(adRequest);
                } else if (ad instanceof com.facebook.ads.InterstitialAd) {
                    ((com.facebook.ads.InterstitialAd) ad).loadAd();
                } else if (ad instanceof NativeAd) {
                    ((NativeAd) ad).loadAd();
                }
            }
        }
    }

    // Returns the loaded ad with the lowest index in the configured order.
    private Object getFirstLoadedAd() {

        int size = loadedAds.size();
        // Works as "none found yet" because indexes are positions in ads; an index of 10000 or
        // more would never be picked.
        int minIndex = 10000;
        Object firstAd = null;
        AdSlot adSlot;
        for (int i = 0; i < size; i ++) {
            adSlot = loadedAds.get(i);
            if (adSlot != null) {
                if (adSlot.index < minIndex) {
                    minIndex = adSlot.index;
                    firstAd = adSlot.ad;
                }
            }
        }
        return firstAd;
    }

    /**
     * Example with ads [A, B, C]: B loads, then A fails, then C fails, giving failedCount 2 and 2
     * + 1 >= 3, so onAdLoaded fires and show() uses B. If all three fail, failedCount 3 equals the
     * size and onAdFailed fires instead.
     */
    private void notifyLoadState() {
        int adNum = ads.size();
        if (failedCount == adNum) {
            if (listener != null) {
                finished = true;
                listener.onAdFailed();
            }
        } else {
            if ((failedAds.size() + loadedAds.size()) >= adNum) {
                if (listener != null) {
                    finished = true;
                    listener.onAdLoaded();
                }
            }
        }
    }

    /**
     * A click on a Facebook ad is passed on as onAdShown; the Facebook display callbacks below do
     * nothing.
     */
    @Override
    public void onAdClicked(Ad ad) {
        if (listener != null) {
            listener.onAdShown();
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // A Facebook ad whose placement id matches no entry is not recorded, but it still triggers
        // the reporting check.
        if (!finished) {
            int adIndex = findPlacementIndex(ad);
            if (adIndex != -1) {
                AdSlot adslot = new AdSlot();
                adslot.index = adIndex;
                adslot.ad = ad;
                loadedAds.add(adslot);
            }
            // Also called with -1, in which case only a result every ad has given is reported.
            notifyIfAllLoaded(adIndex);
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        if (!finished) {

            // Unmatched ads are not counted, so they never raise failedCount toward the size.
            int adIndex = findPlacementIndex(ad);
            if (adIndex != -1) {
                failedCount ++;
                AdSlot adslot = new AdSlot();
                adslot.index = adIndex;
                adslot.ad = ad;
                failedAds.add(adslot);
            }

            notifyLoadState();
        }
    }


    /**
     * Compares placement ids only against the Facebook entries and skips AdMob ones; with
     * duplicate ids the first position wins, so ads sharing an id share an index.
     */
    private int findPlacementIndex(Ad ad) {
        int size = ads.size();
        for (int i = 0; i < size; i++) {
            Object o = ads.get(i);
            if (o instanceof com.facebook.ads.InterstitialAd) {
                if (ad.getPlacementId()
                        .equals(((com.facebook.ads.InterstitialAd) o).getPlacementId())) {
                    return i;
                }
            } else if (o instanceof NativeAd) {
                if (ad.getPlacementId().equals(((NativeAd) o).getPlacementId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The AdMob counterpart of findPlacementIndex, matching on the ad unit id; duplicate ids also
     * resolve to the first position.
     */
    private int findAdUnitIndex(InterstitialAd ad) {
        int size = ads.size();
        for (int i = 0; i < size; i++) {
            Object o = ads.get(i);
            if (o instanceof InterstitialAd) {
                if (ad.getAdUnitId()
                        .equals(((InterstitialAd) o).getAdUnitId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Reports a load once every ad ranked before the given index has failed, else once every ad
    // has loaded or failed.
    private void notifyIfAllLoaded(int currentAdsIndex) {
        // Example: with ads [A, B, C], a load of C at index 2 is reported at once only if A and B
        // are both in failedAds. A load at index 0 is reported at once.
        int adNum = currentAdsIndex;
        // Counting failures by index, not via failedAds.size(), keeps failures ranked after the
        // loaded ad out of the count.
        int failedAdSize = 0;
        for (int i = 0; i < adNum; i++) {
            if (isIndexInList(i, failedAds)) {
                failedAdSize += 1;
            }
        }
        if (failedAdSize == adNum) {
            if (listener != null) {
                finished = true;
                listener.onAdLoaded();
            }
        } else {
            notifyLoadState();
        }
    }

    /**
     * Linear scan that skips null slots and stops at the first match.
     */
    private boolean isIndexInList(int index, List<AdSlot> failedAdsList) {
        boolean contain = false;
        int size = failedAdsList.size();
        for (int i = 0; i < size; i++) {
            AdSlot slot = failedAdsList.get(i);
            if (slot != null) {
                if (slot.index == index) {
                    contain = true;
                    break;
                }
            }
        }
        return contain;
    }

    @Override
    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * Pairs an SDK ad with its position in ads, so priority survives the arbitrary order in which
     * callbacks arrive.
     */
    private class AdSlot {

        int index;
        Object ad;
    }

    /**
     * Feeds one AdMob ad's callbacks into the same shared lists and checks as the Facebook
     * callbacks, finding the ad's position by ad unit id.
     */
    private class AdMobListener extends AdListener {

        private InterstitialAd ad;

        public AdMobListener(InterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        public void onAdLoaded() {
            if (!finished) {

                int adIndex = findAdUnitIndex(ad);
                if (adIndex != -1) {
                    AdSlot adslot = new AdSlot();
                    adslot.index = adIndex;
                    adslot.ad = ad;
                    loadedAds.add(adslot);
                }
                notifyIfAllLoaded(adIndex);

            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (!finished) {
                int adIndex = findAdUnitIndex(ad);
                if (adIndex != -1) {
                    failedCount++;
                    AdSlot adslot = new AdSlot();
                    adslot.index = adIndex;
                    adslot.ad = ad;
                    failedAds.add(adslot);
                }
                notifyLoadState();
            }
        }

        /**
         * Opening an AdMob ad is what reports onAdShown; leaving the app and closing are ignored.
         */
        @Override
        public void onAdOpened() {
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdClosed() {
        }
    }
}
