/*
 * Collects analytics events and sends them through InfocReporter from one background thread.
 * report posts each event as a task on TaskQueue queue 6. On first use, init sets the SDK
 * providers, reads first-launch and start-report state, and starts a SenderThread. The sender
 * waits on a CountDownLatch before taking events from a blocking queue; the latch count is the
 * number of pending startup tasks (the delayed first-launch setup and a start report). pause and
 * resume switch sending off and on and each counts the latch down. stop clears the queue and
 * enqueues an end marker that makes the sender return.
 */
package com.telbenex.launcher.theme.base.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cm.kinfoc.InfocReporter;
import com.cm.kinfoc.api.InfocCallback;
import com.cm.kinfoc.api.InfocEnvironment;
import com.cm.provider.AdCallback;
import com.cm.provider.InfocEnvironmentProvider;
import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.cmbase.utils.FirstLaunchHelper;
import com.telbenex.launcher.cmbase.utils.TaskQueue;
import com.telbenex.launcher.theme.base.AppExitManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class StatsReporter {

    private boolean isFirstLaunch = false;
    private boolean helperInitialized = false;
    private boolean started = false;
    private boolean disabled = false;
    /**
     * Only a starting value; init overwrites it from CmUtils before it is used.
     */
    private boolean hasReportedStart = true;

    // 根据控制参数是否允许发送信息
    private volatile boolean enabled = true;
    /**
     * Assigned in init; null until the first event is queued, which is why pause, resume and the
     * first-launch task test it.
     */
    private CountDownLatch latch;

    /**
     * Volatile so the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile StatsReporter instance;

    /**
     * Either an end marker built with isEnd true and no name or params, or a normal event with
     * isEnd false.
     */
    class ReportEvent {
        boolean direct;
        String eventName;
        String[] params;
        boolean isEnd = false;

        public ReportEvent(final boolean isEnd) {
            this.isEnd = isEnd;
        }

        public ReportEvent(final boolean direct, final String eventName,
                final String[] params) {
            this.direct = direct;
            this.eventName = eventName;
            this.params = params;
        }

        public String[] getParams() {
            return params;
        }

        public String getEventName() {
            return eventName;
        }

        public boolean isDirect() {
            return direct;
        }
    }

    /**
     * Unbounded queue filled by TaskQueue tasks and drained only by SenderThread.
     */
    private LinkedBlockingQueue queue = new LinkedBlockingQueue();

    private StatsReporter() {
    }

    /**
     * Builds a key=value query string from alternating keys and values. For direct with args
     * a,1,b,2 it gives "a=1&b=2"; otherwise each key gets a leading "&", giving "&a=1&b=2" after
     * the header.
     */
    private void sendParams(boolean direct, String eventName, String... args) {
        // An odd count leaves a key without a value, so it is rejected before anything is built.
        if (args.length % 2 == 1) {
            throw new IllegalArgumentException("args should be even");
        }
        StringBuilder sb = new StringBuilder("");
        if (!direct) {
            appendHeader(sb);
        }
        for (int i = 0; i < args.length; i++) {
            if (i % 2 == 0) {
                // key
                if (args[i] == null) {
                    throw new NullPointerException("key should not be null");
                }
                sb.append((direct && i == 0) ? args[i] : ("&" + args[i]));
            } else {
                sb.append("=" + args[i]);
            }
        }
        if (direct) {
            InfocReporter.getInstance()
                    .reportDirect(eventName, sb.toString());
        } else {
            InfocReporter.getInstance().report(eventName, sb.toString());
        }
    }

    /**
     * Empty, so non-direct strings currently start with "&".
     */
    private static void appendHeader(StringBuilder sb) {
    }

    private void sendNow(boolean direct, String eventName, String[] params) {
        sendParams(direct, eventName, params);
    }

    private void postEvent(final boolean direct, final String eventName,
            final String... params) {
        // Null or empty names are dropped before anything is queued or initialised.
        if (TextUtils.isEmpty(eventName)) {
            return;
        }

        runDelayed(new Runnable() {
            @Override
            public void run() {
                offerEvent(direct, eventName, params);
            }
        }, 0);
    }

    private void offerEvent(boolean isDirect, String eventName, String[] params) {
        // started is false on first use and again after stop, so the next event runs init again,
        // with a new latch and a new sender thread.
        if (!started) {
            init();
        }
        queue.offer(new ReportEvent(isDirect, eventName, params));
    }

    private void init() {
        // 初始化sdk
        InfocEnvironment.setProvider(new InfocEnvironmentProvider());
        InfocCallback.setCallback(new AdCallback());

        SharedPreferences shared = AppExitManager.getApplication()
                .getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE);
        // The stored flag defaults to true, so only the first read ever yields true; the commit
        // below makes later reads false.
        isFirstLaunch = shared.getBoolean("isFirstLauncher", true);

        int pendingTasks = 0;

        if (isFirstLaunch) {
            pendingTasks++;
            shared.edit().putBoolean("isFirstLauncher", false).commit();
        }

        hasReportedStart = CmUtils.isStartReported(AppExitManager
                .getApplication());

        // With first launch and an unreported start, pendingTasks reaches 2 and the sender waits
        // for both countdowns.
        if (CmUtils.shouldReportStart(AppExitManager.getApplication())) {
            if (!hasReportedStart) {
                pendingTasks++;
                // The start-report task: queued after this init, when the latch is set
                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        queue.offer(new ReportEvent(false, "beautify_theme_start", new String[0]));
                        CmUtils.setStartReported(AppExitManager.getApplication());
                        // The start event is queued before the countdown, so it is in the queue
                        // before the sender can proceed.
                        hasReportedStart = true;
                        latch.countDown();
                    }
                }, 0);
            }
        }

        // 发送线程要等这些待处理的任务完成后才开始发送
        latch = new CountDownLatch(pendingTasks);

        if (isFirstLaunch) {
            // The first-launch countdown comes 30 seconds later, so on a first launch the sender
            // waits at least that long unless pause or resume count down sooner.
            runDelayed(new Runnable() {

                @Override
                public void run() {
                    // The flag stops FirstLaunchHelper from being initialised twice when init runs
                    // again after stop.
                    if (!helperInitialized) {
                        helperInitialized = true;
                        FirstLaunchHelper.initialize(AppExitManager.getApplication());
                    }
                    // 完成首次启动的处理，latch count 减一
                    if (latch != null) {
                        latch.countDown();
                    }
                }
            }, 30 * 1000);
        }

        new SenderThread().start();
        started = true;
    }

    class SenderThread extends Thread {
        @Override
        public void run() {
            try {
                // With a zero count this returns at once; every countDown from pause and resume
                // also brings the release closer.
                latch.await();
                while (true) {
                    ReportEvent event = (ReportEvent) queue.take();
                    if (event == null) {
                        continue;
                    }
                    if (event.isEnd) {
                        return;
                    }

                    // While disabled, events are still taken from the queue and then discarded,
                    // not held for later.
                    if (enabled) {
                        sendNow(event.isDirect(), event.getEventName(),
                                event.getParams());
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static StatsReporter getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (StatsReporter.class) {
                if (instance == null) {
                    instance = new StatsReporter();
                }
            }
            return instance;
        }
    }

    /**
     * A zero delay uses post() and any other delay uses postDelayed(). Both go to the same
     * TaskQueue queue id.
     */
    private static void runDelayed(Runnable r, long delay) {
        // Zero and non-zero delays both go to queue id 6, so every event and init task shares one
        // TaskQueue queue.
        if (0 == delay) {
            TaskQueue.post(6, r);
        } else {
            TaskQueue.postDelayed(6, r, delay);
        }
    }

    public static void report(boolean direct, String eventName,
            String... params) {
        getInstance().postEvent(direct, eventName, params);
    }

    public void pause() {
        // Each call lowers the latch by one, so it can release a waiting sender before the startup
        // tasks finish.
        enabled = false;
        if (latch != null) {
            latch.countDown();
        }
    }

    public void stop() {
        enabled = false;
        started = false;
        // Pending events are dropped before the end marker, so the marker is what the sender takes
        // next.
        queue.clear();
        ReportEvent endEvent = new ReportEvent(true);
        queue.offer(endEvent);
    }

    public void resume() {
        enabled = true;
        if (latch != null) {
            latch.countDown();
        }
    }

}
