/*
 * Checks the interstitial ad layer through InterstitialAdManager and AdManager.parseAdPlaces. The
 * helpers build AdInfo entries and wrap them in a manager whose listener appends "loaded",
 * "failed" or "shown" to a shared list. A test then either loads the manager and lets the main
 * looper run, or drives the SDK callbacks by hand. The assertions pin one listener call per load,
 * the source reported for the winning ad, and the config rules for repeated places, empty names
 * and bad input.
 */
package com.telbenex.launcher.theme.ad;

import com.telbenex.launcher.theme.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the ad loading rests on: the config's reading and the order of a place's ads. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    private static AdPlace.AdInfo info(String name, String parameter) {
        AdPlace.AdInfo info = new AdPlace.AdInfo();
        info.name = name;
        info.parameter = parameter;
        return info;
    }

    /** Loads the ads of one place (an empty placement gets no fill) and records what its listener heard. */
    private static InterstitialAdManager load(List<String> heard, AdPlace.AdInfo... infos) throws Exception {
        // load relies on listened having attached the listener first; loading any earlier would
        // lose the callbacks that the assertions read.
        InterstitialAdManager ads = listened(heard, infos);
        ads.load();
        // Gives the manager's posted work 100 ms on the main looper, so the listener has been
        // called before the caller reads heard.
        TestApp.idle(100);
        return ads;
    }

    /**
     * Used alone when the test calls onAdLoaded and onError itself, so no real load runs.
     */
    private static InterstitialAdManager listened(List<String> heard, AdPlace.AdInfo... infos) {
        InterstitialAdManager ads = new InterstitialAdManager(TestApp.app(), Arrays.asList(infos));
        ads.setListener(new AdProvider.Listener() {
            public void onAdShown() {
                heard.add("shown");
            }

            public void onAdFailed() {
                heard.add("failed");
            }

            public void onAdLoaded() {
                heard.add("loaded");
            }
        });
        return ads;
    }

    @Test
    public void theEarliestListedAdThatLoadsIsTheOneAndAllFailingIsOneFailure() throws Exception {
        List<String> heard = new ArrayList<>();
        // Google's entry, third in the list, is expected to win even though fb_low comes later
        // with a parameter. The entries before it produce no "failed" of their own, so only a
        // single "loaded" is heard.
        InterstitialAdManager ads = load(heard, info("fb_high", ""), info("unknown", "x"),
                info("google", "unit"), info("fb_low", "low"));
        assertEquals(Arrays.asList("loaded"), heard);
        assertTrue(ads.isReady());
        assertEquals("googleinterstitialAd", ads.getAdSource());
        // An interstitial is shown once
        ads.show();
        TestApp.idle(100);
        // A shown interstitial is used up, so the manager is no longer ready.
        assertFalse(ads.isReady());

        heard.clear();
        // Both entries fail here, and the listener still hears exactly one "failed", with no
        // source left behind.
        ads = load(heard, info("fb_native", ""), info("google", ""));
        assertEquals(Arrays.asList("failed"), heard);
        assertFalse(ads.isReady());
        assertNull(ads.getAdSource());
    }

    @Test
    public void theResultComesWhenTheLastAdLoadsAfterAnEarlierOneFailed() {
        List<String> heard = new ArrayList<>();
        InterstitialAdManager ads = listened(heard, info("fb_high", "a"), info("fb_low", "b"), info("fb_native", "c"));
        // The SDK answers in its own order: b loads while a is pending, then a fails, then c loads
        ads.onAdLoaded(new com.facebook.ads.InterstitialAd(TestApp.app(), "b"));
        ads.onError(new com.facebook.ads.InterstitialAd(TestApp.app(), "a"), new com.facebook.ads.AdError(1001, "No Fill"));
        ads.onAdLoaded(new com.facebook.ads.NativeAd(TestApp.app(), "c"));
        // Exactly one "loaded" after all three answers: the result waits for a's error, then b,
        // second in the list, wins, and c's later load adds nothing.
        assertEquals(Arrays.asList("loaded"), heard);
        assertEquals("fbinterstitialAd", ads.getAdSource());
    }

    @Test
    public void theConfigDropsEmptyEntriesLetsALaterPlaceWinAndKeepsWhatParsedBeforeAnError() {
        // The raw HashMap matches the untyped return. placeid 1 appears twice, the second time
        // with an empty-named entry and a google entry, and placeid 2 has no info array.
        HashMap places = AdManager.parseAdPlaces("{\"poslist\":["
                + "{\"placeid\":1,\"info\":[{\"name\":\"fb_high\",\"parameter\":\"a\"}]},"
                + "{\"placeid\":1,\"info\":[{\"name\":\"\",\"parameter\":\"b\"},{\"name\":\"google\",\"parameter\":\"c\"}]},"
                + "{\"placeid\":2}]}");
        // Only placeid 1 remains: its later entry replaced the first one, and the info-less
        // placeid 2 is the error after which what was already parsed is kept.
        assertEquals(1, places.size());
        List infos = ((AdPlace) places.get(1)).infos;
        // The empty-named entry is dropped, leaving only google's "c".
        assertEquals(1, infos.size());
        assertEquals("c", ((AdPlace.AdInfo) infos.get(0)).parameter);
        // Unparseable text yields an empty map rather than an exception.
        assertTrue(AdManager.parseAdPlaces("not json").isEmpty());
    }
}
