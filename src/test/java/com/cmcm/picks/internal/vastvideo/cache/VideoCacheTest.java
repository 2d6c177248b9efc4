/*
 * Checks the video disk cache against a local HTTP server. Each test starts the server and
 * initialises the cache with the test application, then calls cacheVideo through the cache helper,
 * which pumps the main looper until the callback hands back a path. A good download must land at
 * the cache's own path and be served from disk on the next call. A failed one must hand back null
 * and leave neither the file nor its temporary copy behind.
 */
package com.cmcm.picks.internal.vastvideo.cache;

import com.cmcm.utils.HashUtil;
import com.telbenex.launcher.theme.TestApp;
import com.telbenex.stubs.server.PicksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    private final PicksServer server = new PicksServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        VideoCache.init(TestApp.app());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String cache(String url) throws Exception {
        final List<String> result = new ArrayList<String>();
        VideoCache.cacheVideo(url, new VideoCache.CacheCallback() {
            @Override
            public void onCached(String path) {
                result.add(path);
            }
        });
        // TestApp.idle(0) still runs one step (sleep 10 ms, advance the clock 100 ms), so 500
        // rounds give the background download up to 50 s of clock time to post its callback.
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            TestApp.idle(0);
        }
        return result.get(0);
    }

    @Test
    public void videoIsWrittenIntoDiskCacheUnderItsPath() throws Exception {
        String url = server.url() + "/video/tiny.mp4?size=360p";
        String path = cache(url);

        assertEquals(VideoCache.getCachePath(url), path);
        assertTrue(path, path.endsWith(File.separator + "vast_video" + File.separator + HashUtil.hash(url) + ".0"));
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/data/picks/video/tiny.mp4").toPath()),
                Files.readAllBytes(new File(path).toPath())));
        // The second call for the same URL must be answered from disk, so the server's request
        // count stays at one.
        assertEquals(path, cache(url));
        assertEquals(1, server.requests().size());
    }

    @Test
    public void failedDownloadLeavesNothingInCache() throws Exception {
        String url = server.url() + "/video/missing.mp4";

        assertEquals(null, cache(url));
        assertFalse(new File(VideoCache.getCachePath(url)).exists());
        // The ".tmp" file beside the cache path must also be gone after a failed download.
        assertFalse(new File(VideoCache.getCachePath(url) + ".tmp").exists());
    }
}
