package com.cmcm.picks.internal.vastvideo.cache;

import com.cmcm.utils.HashUtil;
import com.cmcm.utils.ad.NativeAd2;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UrlHelper {
	/**
	 * 日志标签
	 */
	private static final String TAG = UrlHelper.class.getSimpleName();
	/**
	 * 磁盘缓存的实例
	 */
	private static DiskCache diskCache;
	/**
	 * 磁盘操作的线程池
	 */
	private static Executor ioExecutor = new ThreadPoolExecutor(0, 1, 60,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue(),
			NativeAd2.newThreadFactory("CacheUtil: read/write thread"));

    public static boolean enabled = false;
	/**
	 * 由url生成缓存文件名
	 */
	private static String hashKey(String urlStr) {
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
		return fileName;
	}
}
