/*
 * Serves ads for one posId one at a time. The first load fetches a batch through a PicksRequest
 * and keeps the rest in cachedAds; later loads hand out cached ads before fetching again. Results
 * reach the AdLoadListener on the main thread, wrapped in a PicksAd. A failure time kept in
 * preferences throttles refetching: after an empty batch or error 113, loads within the next hour
 * fail with 119 instead of requesting. isLoading blocks a second request while one is in flight
 * and is cleared only in the request callbacks.
 */
package com.cmcm.picks;

import android.text.format.DateUtils;

import com.cmcm.picks.internal.PicksRequest;
import com.cmcm.picks.internal.PicksResult;
import com.cmcm.picks.internal.core.PicksUtils;
import com.cmcm.picks.internal.model.Ad;
import com.cmcm.util.ThreadHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PicksLoader {
	public interface AdLoadListener {
		public abstract void onAdLoaded(PicksAd ad);

		public abstract void onFailed(int errorCode);
	}

	private int retryCount = 0;
	private List cachedAds;
	boolean hasCachedAds;
	private boolean isLoading;
	private Object lock = new Object();
	private PicksRequest request;
	private String posId;
	private AdLoadListener listener;
	private boolean started = false;
	private int adCount = 10;

	public PicksLoader(String posId) {
		this.posId = posId;
	}

	/**
	 * Under lock so that dropping invalid ads and taking the head happen as one step; returns null
	 * when the list is null or holds no valid ad.
	 */
	private Ad takeCachedAd() {
		synchronized (lock) {
			removeInvalidAds(cachedAds);
			Ad ad = null;
			if (cachedAds != null && cachedAds.size() > 0) {
				ad = (Ad) cachedAds.remove(0);
			}
			return ad;
		}
	}

	// True once the last recorded failure is more than an hour old
	private boolean isFailureExpired() {
		// A missing pref reads as 0, so with no recorded failure the difference is far above an
		// hour and the check passes.
		long lastFailedTime = PicksUtils.getPref("last_failed_time", 0L);
		return (System.currentTimeMillis() - lastFailedTime) > DateUtils.HOUR_IN_MILLIS;
	}

	private void recordFailureTime() {
		PicksUtils.putPref("last_failed_time", System.currentTimeMillis());
	}

	private PicksRequest obtainRequest() {
		if (request == null) {
			request = new PicksRequest(posId);
			request.setRequestMode(2);
            request.setAdCount(adCount);
			request.setCallback(new PicksRequest.RequestCallback() {
				@Override
				public void onSuccess(PicksResult result) {
					// Each success replaces the whole cache with the new batch; an empty batch
					// counts as a failure for the one-hour throttle.
					cachedAds = new ArrayList(result.getAds());
					hasCachedAds = cachedAds.size() > 0;
					if (!hasCachedAds) {
						recordFailureTime();
					}

					// The first valid ad goes to the listener at once and the rest stay cached for
					// later load calls; if none is valid the listener gets 114.
					Ad ad = takeCachedAd();
					if (ad != null) {
						postAdLoaded(ad);
					} else {
						notifyFailed(114);
					}
					isLoading = false;
				}

				@Override
				public void onError(PicksResult error) {
					// Only code 113 arms the throttle; any other error leaves hasCachedAds true so
					// the next load requests again right away.
					if (error.getErrorCode() == 113) {
						hasCachedAds = false;
						recordFailureTime();
					} else {
						hasCachedAds = true;
					}
					isLoading = false;
					notifyFailed(error.getErrorCode());
				}
			});
		}
		return request;
	}

	private void notifyFailed(final int errorCode) {
		ThreadHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFailed(errorCode);
				}
			}
		});
	}

	private void postAdLoaded(final Ad ad) {
		ThreadHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					PicksAd picksAd = new PicksAd(posId);
					picksAd.setAd(ad);
					listener.onAdLoaded(picksAd);
				}
			}
		});
	}

	private void removeInvalidAds(List list) {
		if (list != null && list.size() > 0) {
			for (Iterator i = list.iterator(); i.hasNext();) {
				if (!((Ad) i.next()).isValid()) {
					i.remove();
				}
			}
		}
	}

	public void load() {
		if (isLoading) {
			return;
		}

		// With an empty cache, a request is made unless the last batch was empty or failed with
		// 113 less than an hour ago.
		if (started) {
			Ad ad = takeCachedAd();
			if (ad != null) {
				postAdLoaded(ad);
			} else {
				if (!hasCachedAds && !isFailureExpired()) {
					notifyFailed(119);
				} else {
					isLoading = true;
					obtainRequest().requestAds();
				}
			}
		} else {
			isLoading = true;
			obtainRequest().requestAds();
		}
		started = true;
	}

	public void setAdCount(int adCount) {
		// Values outside 5 to 29 are ignored, keeping the previous count (10 by default); set it
		// before the first load, since obtainRequest builds the request once with that count.
		if (adCount >= 5 && adCount < 30) {
			this.adCount = adCount;
		}
	}

	public void setAdLoadListener(AdLoadListener listener) {
		this.listener = listener;
	}
}
