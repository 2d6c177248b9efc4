/*
 * Recognizes app store links by prefix; the match is case-sensitive, and null gives false.
 */
package com.cmcm.picks.util;

public class UrlUtils {
    /** True for a store url: market:// or a Google Play details page. */
    public static boolean isStoreUrl(String url) {
        return url != null && (url.startsWith("market://")
                || url.startsWith("https://play.google.com/store/apps/details")
                || url.startsWith("http://play.google.com/store/apps/details"));
    }
}
