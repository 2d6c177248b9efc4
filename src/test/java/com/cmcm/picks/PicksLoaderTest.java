/*
 * Each test starts a local PicksServer, initialises the ad SDK and stores the server url under
 * picks_server_url. loader builds a PicksLoader that asks for 5 ads; its listener appends either
 * posId:id:title or the Integer error code to heard. load waits on the main looper until heard
 * grows. Tests compare heard, in call order, and the server's request log.
 */
package com.cmcm.picks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.picks.internal.PicksRequest;
import com.cmcm.picks.internal.PicksResult;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.stubs.server.PicksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicksLoaderTest {
    private final PicksServer server = new PicksServer();
    /** What the listener heard: the loaded ad's id, or the failure code. */
    private final List<Object> heard = new ArrayList<Object>();

    @Before
    public void startServer() throws Exception {
        server.start();
        CMAdManager.applicationInit(TestApp.app());
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
                .putString("picks_server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private PicksLoader loader(String posId) {
        PicksLoader loader = new PicksLoader(posId);
        // The count shows up in the request path as count=5.
        loader.setAdCount(5);
        loader.setAdLoadListener(new PicksLoader.AdLoadListener() {
            @Override
            public void onAdLoaded(PicksAd ad) {
                heard.add(ad.getPosId() + ":" + ad.getAd().getId() + ":" + ad.getAd().getTitle());
            }

            @Override
            public void onFailed(int errorCode) {
                heard.add(errorCode);
            }
        });
        return loader;
    }

    /** Loads and lets the main looper run until the listener hears back (5 s at most). */
    private void load(PicksLoader loader) throws Exception {
        // Counting from the size before the call makes each load wait for its own answer rather
        // than an earlier one.
        int before = heard.size();
        loader.load();
        for (int i = 0; i < 500 && heard.size() == before; i++) {
            TestApp.idle(0);
        }
    }

    @Test
    public void loadsAdsFromServerThenServesRepeatsFromCache() throws Exception {
        PicksLoader loader = loader("1001");
        // Three loads on one loader give three different ads from a single request: the first
        // fills from the server, and the next two come from what it returned.
        load(loader);
        load(loader);
        load(loader);

        assertEquals("[1001:1001-1:Neon Garden, 1001:1001-2:Glow Puzzle, 1001:1001-3:Night Bloom]", heard.toString());
        assertEquals("[/ads?posid=1001&offset=0&count=5&mode=2]", server.requests().toString());
    }

    @Test
    public void serverWithoutAdsGives113ThenWaitsAnHourWith119BeforeAskingAgain() throws Exception {
        PicksLoader loader = loader("1002");
        load(loader);
        load(loader);

        // Backdating last_failed_time by 3601000 ms, one hour and one second, puts the last
        // failure past the hour, so the third load asks the server again. The sequence is 113,
        // then 119 without a request, then 113 with a second request.
        TestApp.app().getSharedPreferences("cmcm_picks", Context.MODE_PRIVATE).edit()
                .putLong("last_failed_time", System.currentTimeMillis() - 3601000).commit();
        load(loader);

        assertEquals("[113, 119, 113]", heard.toString());
        assertEquals(2, server.requests().size());
    }

    @Test
    public void badPositionNoNetworkExpiredAdsAndBadCountFail() throws Exception {
        load(loader("ad1"));
        load(loader("1004"));
        ConnectivityManager network = (ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The active network info is saved before going offline so the shadow can restore it
        // later.
        TestApp.offline();
        PicksLoader offline = loader("1001");
        load(offline);
        // A PicksRequest asking for 31 ads fails on its own with 101, reported through onError
        // rather than through a loader.
        PicksRequest request = new PicksRequest("1001");
        request.setAdCount(31);
        request.setCallback(new PicksRequest.RequestCallback() {
            @Override
            public void onSuccess(PicksResult result) {
            }

            @Override
            public void onError(PicksResult error) {
                heard.add(error.getErrorCode());
            }
        });
        request.requestAds();
        // Back online, the loader that failed asks again
        shadowOf(network).setActiveNetworkInfo(online);
        load(offline);

        assertEquals("[100, 114, 115, 101, 1001:1001-1:Neon Garden]", heard.toString());
        // Position 1004 failed with 114 only after reaching the server, since its request is in
        // the log.
        assertTrue(server.requests().toString(), server.requests().toString().contains("posid=1004"));
    }
}
