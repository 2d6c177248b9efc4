// Stand-in for the CM ad SDK (com.cmcm.adsdk): an SDK error; its callers only pass it on.
package com.cmcm.adsdk;

public class InternalAdError {
}
