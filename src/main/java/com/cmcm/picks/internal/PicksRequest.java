/*
 * Runs ad fetches for a posId as PicksTask instances, with at most one running task per posId
 * across all PicksRequest objects; further tasks wait in a per-key queue held in static tables.
 * requestAds checks the posId, count and network, then builds and submits the task on a background
 * thread. When a submitted task ends, the outcome goes to the RequestCallback and to CMAdManager's
 * doReportPicks, and the next queued task for the same posId is started.
 */
package com.cmcm.picks.internal;

import com.cmcm.adsdk.CMAdManager;
import com.cmcm.picks.internal.core.PicksTask;
import com.cmcm.picks.internal.core.ReportSource;
import com.cmcm.picks.internal.core.TaskResult;
import com.cmcm.util.AdLogger;
import com.cmcm.util.CheckUtil;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.TaskExecutor;
import com.cmcm.util.ThreadHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PicksRequest {

	public static interface RequestCallback {
		public void onSuccess(PicksResult result);

		public void onError(PicksResult error);
	}

	private String posId;
	private RequestCallback callback;
	private Map extras;
	private long timeoutMillis;
	private int adCount = 10;
	private int startIndex = 0;
	private boolean allowCache = true;
	private int requestMode = 1;

	/**
	 * Both tables are keyed by posId and shared by every instance; they are changed only in the
	 * synchronized static methods below.
	 */
	private static final Map runningTasks = new Hashtable();
	private static final Map pendingTasks = new Hashtable();

	/**
	 * Starts the task at once if nothing runs for this key, otherwise appends it to the key's
	 * pending list, so tasks for one posId run one after another in submission order.
	 */
	private static synchronized void submitTask(String key, PicksTask task) {
		if (!runningTasks.containsKey(key)) {
			TaskExecutor.execute(task, new Void[0]);
			runningTasks.put(key, task);
		} else {
			List list = null;
			if (pendingTasks.get(key) == null) {
				list = new ArrayList();
			} else {
				list = (List) pendingTasks.get(key);
			}
			list.add(task);
			pendingTasks.put(key, list);
		}
	}

	public PicksRequest(String posId) {
		this.posId = posId;
	}

	/**
	 * Every outcome of a task must end in runNextTask, or tasks queued for this posId never start;
	 * a failure before any task is submitted must not, as the running task is another request's.
	 */
	private void reportResult(int errorCode, long elapsedTime, int source) {
		// Failures reach the callback as a PicksResult holding only the error code, so its ad list
		// is null.
		if (callback != null) {
			callback.onError(new PicksResult(errorCode));
		}
		CMAdManager.createFactory().doReportPicks(posId, errorCode, elapsedTime, source);
	}

	/**
	 * Frees the running slot first, so with an empty queue the next submitTask starts immediately;
	 * otherwise the oldest pending task takes the slot and is executed.
	 */
	private static synchronized void runNextTask(String key) {
		List tasks = (List) pendingTasks.get(key);
		runningTasks.remove(key);
		if (tasks != null && tasks.size() > 0) {
			PicksTask task = (PicksTask) tasks.remove(0);
			pendingTasks.put(key, tasks);
			AdLogger.info("picksRequest", "extra--posid:" + key + ", task num " + tasks.size()
					+ "\n-------loading:" + runningTasks.containsKey(key) + "  hashCode:" + task.hashCode());
			runningTasks.put(key, task);
			TaskExecutor.execute(task, new Void[0]);
		}
	}

	/**
	 * Success is reported with error code 0 and the source the task chose, then the posId is
	 * handed to the next queued task.
	 */
	private void reportSuccess(List ads, long elapsedTime, int cacheOrNetwork) {
		if (callback != null) {
			callback.onSuccess(new PicksResult(ads));
		}
		CMAdManager.createFactory().doReportPicks(posId, 0, elapsedTime, cacheOrNetwork);
		runNextTask(posId);
	}

	public void setRequestMode(int requestMode) {
		// Any value other than 1, 2 or 3 is ignored, leaving the mode at its default of 1.
		if (1 == requestMode || 3 == requestMode
				|| 2 == requestMode)
			this.requestMode = requestMode;
	}

	public void requestAds() {
		if (CheckUtil.isValidPosId(posId)) {
			// Counts 1 to 30 pass; for example 0 or 31 fail at once with 101 and no task is
			// created.
			if (adCount <= 0 || adCount > 30) {
				reportResult(101, 0L, ReportSource.NETWORK);
				return;
			}

			if (!NetworkUtil.isNetworkAvailable(CMAdManager.getContext())) {
				reportResult(115, 0L, ReportSource.NETWORK);
				return;
			}
			// startTime and fromCache used below are inherited from PicksTask and read when the
			// task finishes.
			ThreadHelper.runInBackground(new Runnable() {
				@Override
				public void run() {
					PicksTask task = new PicksTask(startIndex, adCount, posId, allowCache, requestMode, extras) {
						@Override
						public void onSuccess(TaskResult result) {
							super.onSuccess(result);
							// A null result, a null list or an empty list is reported as 114 and,
							// like a failure, hands the key on; a non-empty list is copied before
							// it goes to the callback.
							if ((result != null) && (result.getAdList() != null) && (result.getAdList().size() > 0)) {
								List ads = new ArrayList();
								ads.addAll(result.getAdList());
								reportSuccess(ads, System.currentTimeMillis() - startTime, fromCache ? ReportSource.CACHE : ReportSource.NETWORK);
							} else {
								reportResult(114, System.currentTimeMillis() - startTime,
										fromCache ? ReportSource.CACHE : ReportSource.NETWORK);
								runNextTask(posId);
							}
						}

						@Override
						public void onFailed(int errorCode) {
							reportResult(errorCode, System.currentTimeMillis() - startTime,
									fromCache ? ReportSource.CACHE : ReportSource.NETWORK);
							runNextTask(posId);
						}
					};
					task.setTimeoutMillis(timeoutMillis);
					submitTask(posId, task);
				}
			});
		} else {
			AdLogger.error("CMCMADSDK", "posid is unvalid");
			// An invalid posId fails with 100 before any task exists, so the queue is not touched.
			reportResult(100, 0L, ReportSource.NETWORK);
		}
	}

	public void setAdCount(int adCount) {
		// No range check here; requestAds rejects values outside 1 to 30.
		this.adCount = adCount;
	}

	public void setCallback(RequestCallback callback) {
		this.callback = callback;
	}
}
