/*
 * Caches remote video files on disk, naming each after the MD5 of its url. init must run first so
 * a folder exists. cacheVideo then downloads on one io thread into a .tmp file and renames it only
 * once the copy is complete, so a path that exists holds a whole file. The result reaches the
 * callback on the main thread through ThreadHelper.
 */
package com.cmcm.picks.internal.vastvideo.cache;

import android.content.Context;

import com.cmcm.util.AdLogger;
import com.cmcm.util.ThreadHelper;
import com.cmcm.utils.HashUtil;
import com.cmcm.utils.ad.ThreadFactoryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoCache {
	/**
	 * 日志标签
	 */
	private static final String TAG = VideoCache.class.getSimpleName();
	/**
	 * 磁盘缓存的实例
	 */
	private static DiskCache diskCache;
	/**
	 * 磁盘操作的线程池
	 */
	private static Executor ioExecutor = new ThreadPoolExecutor(0, 1, 60,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue(),
			ThreadFactoryUtil.newThreadFactory("CacheUtil: read/write thread"));

    /**
     * Set to true by init, together with the folder.
     */
    public static boolean enabled = false;
	/**
	 * 由url生成缓存文件名
	 */
	private static String hashKey(String urlStr) {
		// The same url always gives the same 32-character MD5 hex name.
		return HashUtil.hash(urlStr);

	}

	/**
	 * 得到url对应的缓存本地路径，缓存未初始化时返回null
	 */
	public static String getCachePath(String url) {
		String fileName = null;
		if (diskCache == null) {
			return null;
		}
		// The name depends only on the URL hash, so the same URL always maps to the same path. The
		// file need not exist.
		fileName = diskCache.getDirectory() + File.separator
				+ hashKey(url) + ".0";
		// The result has the form <cache dir>/vast_video/<32 hex chars>.0.
		return fileName;
	}

	public interface CacheCallback {
		void onCached(String path);
	}

	/** Puts the cache in the app's cache folder; before this getCachePath returns null. */
	public static synchronized void init(Context context) {
		// Only the first call creates the folder; later calls keep it, even when they pass another
		// context.
		if (diskCache == null) {
			// Lives under the app's cache dir, which the system may clear when storage runs low.
			diskCache = new DiskCache(new File(context.getCacheDir(), "vast_video"));
			enabled = true;
		}
	}

	/**
	 * Downloads the url into its cache file on the io thread unless it is there already; the
	 * callback gets the file's path on the main thread, or null when the download failed.
	 */
	public static void cacheVideo(final String url, final CacheCallback callback) {
		// ioExecutor has at most one thread and an unbounded queue, so downloads run one at a time
		// in the order they were requested.
		ioExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String path = getCachePath(url);
				File file = new File(path);
				// A file that already exists is reused without any check of its age or size.
				if (!file.exists()) {
					// Writing to a side file means a failed download never leaves a partial file
					// under the final name.
					File part = new File(path + ".tmp");
					try {
						InputStream in = new URL(url).openStream();
						OutputStream out = new FileOutputStream(part);
						byte[] buffer = new byte[8192];
						// Copies until read returns -1 at the end of the stream.
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
						}
						out.close();
						in.close();
						part.renameTo(file);
					} catch (Exception e) {
						AdLogger.error(TAG, "caching " + url + " failed: " + e);
						// The partial file is removed, and the callback gets null.
						part.delete();
						path = null;
					}
				}
				final String result = path;
				// Posted to the main thread, so the callback runs there even when the file was
				// already cached.
				ThreadHelper.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						callback.onCached(result);
					}
				});
			}
		});
	}
}
