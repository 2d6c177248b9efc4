/*
 * Checks the statistics reporter's queueing. Reports reach the log tag "Infoc" only after the
 * start-up tasks, each one once, and stop, pause and resume control what is sent. sent() reads the
 * Robolectric log for that tag. drain() waits until TaskQueue queue 6 has run everything queued
 * ahead of two marker tasks, and awaitSent then polls for up to about two seconds. setUp resets
 * the statistics state and the log, so every count starts at zero.
 */
package com.telbenex.launcher.theme.base.report;

import com.telbenex.launcher.cmbase.utils.TaskQueue;
import com.telbenex.launcher.theme.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Statistics: queued, sent to the analytics stand-in once the start-up tasks are done (ad issue, job 5). */
@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshStats();
        ShadowLog.clear();
    }

    private static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Infoc")) {
            out.add(item.msg);
        }
        return out;
    }

    /** Lets the statistics worker (queue 6) finish what it has, including what that posts in turn. */
    private static void drain() throws Exception {
        // Runs two rounds. The first latch fires after the tasks already queued, and the second
        // after anything those tasks posted to the same queue.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            TaskQueue.post(6, done::countDown);
            // Fails the test if the queue does not reach the marker within five seconds.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    private static void awaitSent(int count) throws Exception {
        drain();
        // Polls up to 100 times at 20 ms, about two seconds. It returns without failing, so
        // callers assert the content themselves.
        for (int i = 0; i < 100 && sent().size() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void aFirstLaunchSendsItsReportsAfterTheStartUpTasksInOrderOnceEach() throws Exception {
        TestApp.launch();
        // Nothing goes out while start-up is still running.
        assertEquals(0, sent().size());

        TestApp.idle(30000);
        List<String> sent = sent();
        // Equal list and set sizes show that no line was sent twice.
        assertEquals(sent.size(), new HashSet<>(sent).size());
        // The start report goes in once, wherever its task's turn came; the screen's own go in call order
        assertTrue(sent.remove("beautify_theme_start "));
        assertEquals(Arrays.asList(
                "beautify_theme_detail &click=0&inlet=2&context=1",
                "direct beautify_theme_open action=1&inlet=2&cmlinstalled=0&lockerinstalled=0&context=1&hdinstalled=0&bigtheme=",
                "direct beautify_theme_source source=0"), sent.subList(0, 3));
        TestApp.idle(1000);
        // The list lost the start line above, so its size + 1 is the earlier total. One more
        // second of idle time must therefore send nothing new.
        assertEquals(sent.size() + 1, sent().size());
    }

    @Test
    public void stopClearsTheQueuePauseDropsAndResumeSendsAgain() throws Exception {
        StatsReporter reporter = StatsReporter.getInstance();
        StatsReporter.report(false, "queued", "k", "1");
        drain();
        // stop() comes after the first report was handed to the worker. The 31 s idle then shows
        // that report was dropped, not just delayed.
        reporter.stop();
        TestApp.idle(31000);
        assertEquals(0, sent().size());

        reporter.resume();
        StatsReporter.report(false, "after_stop", "k", "2");
        awaitSent(1);
        reporter.pause();
        StatsReporter.report(false, "paused", "k", "3");
        drain();
        // The 200 ms sleep gives the sender time to take "paused" while the reporter is paused, so
        // that report must not appear.
        Thread.sleep(200); // the sender takes it while paused
        reporter.resume();
        StatsReporter.report(true, "resumed", "k", "4");
        awaitSent(2);
        // The two lines show both formats. A false flag gives "name &k=v" and a true flag gives
        // "direct name k=v".
        assertEquals(Arrays.asList("after_stop &k=2", "direct resumed k=4"), sent());
    }
}
