/*
 * Names the launcher APK download folder and files, and resolves that folder under the app's
 * external files storage. getDownloadDir remembers the last folder it returned, and prepare
 * creates that folder, so getDownloadDir or isApkDownloaded must run before prepare does anything.
 */
package com.telbenex.base.util;

import android.content.Context;

import java.io.File;

/**
 * The folder and file names of the launcher APK download.
 */
public class DownloadUtils {
    private static final String DOWNLOAD_DIR = "launcher";
    private static final String APK_NAME = "launcher.apk";
    private static final String TEMP_NAME = "launcher.apk.tmp";

    /**
     * Shared between getDownloadDir and prepare; it stays null until a folder is resolved, and a
     * later null result does not clear it.
     */
    private static File lastDir;

    /**
     * The app's external files folder of this name, or null when external storage is unavailable.
     */
    public static File getDownloadDir(Context ctx, String name) {
        File dir = ctx.getExternalFilesDir(name);
        if (dir != null) {
            lastDir = dir;
        }
        return dir;
    }

    /**
     * Creates the folder last handed out, so that a download can be written into it.
     */
    public static void prepare() {
        if (lastDir != null) {
            lastDir.mkdirs();
        }
    }

    public static String getDownloadDirName() {
        return DOWNLOAD_DIR;
    }

    public static String getApkFileName() {
        return APK_NAME;
    }

    public static String getTempFileName() {
        return TEMP_NAME;
    }

    public static boolean isApkDownloaded(Context ctx, String name) {
        File dir = getDownloadDir(ctx, name);
        // Only the final APK name counts, so a partly written temp file does not make this true.
        return dir != null && new File(dir, APK_NAME).exists();
    }
}
