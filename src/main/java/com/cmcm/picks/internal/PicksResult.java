/*
 * Holds a request's outcome: an error code with a null list, or an ad list with code 0.
 */
package com.cmcm.picks.internal;

import java.util.List;

public class PicksResult {
	private int errorCode;
	private List ads;

	public PicksResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public PicksResult(List ads) {
		this.ads = ads;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public List getAds() {
		return this.ads;
	}
}
