/*
 * Downloads an APK from a URL into the app's download directory, reporting progress through
 * InstallCallback, and separately launches the system installer on a downloaded package.
 * downloadAndInstall acts on the result that FileDownloader.download returns. The callback sees
 * onStart, then download progress scaled to 0–95, then 100 on success, then onFinished unless it
 * was cancelled. On failure the partial file is removed with deleteRecursively and a stat is
 * reported. installDownloaded looks in the same directory for the file named by getApkFileName.
 */
package com.telbenex.launcher.theme.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.telbenex.base.util.DownloadUtils;
import com.telbenex.base.util.FileDownloader;
import com.telbenex.launcher.cmbase.utils.TaskQueue;
import com.telbenex.launcher.theme.base.report.StatsReporter;

import java.io.File;

public class ApkInstaller {
    public static void downloadAndInstall(final Context context, String downloadUrl, final InstallCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        File downloadDir = DownloadUtils.getDownloadDir(context, DownloadUtils.getDownloadDirName());
        DownloadUtils.prepare();
        // The download is written under getTempFileName, while installDownloaded reads the name
        // from getApkFileName.
        final File apkFile = new File(downloadDir, DownloadUtils.getTempFileName());
        int result = FileDownloader.download(downloadUrl, apkFile.getAbsolutePath(), new FileDownloader.ProgressListener() {
            @Override
            public void onProgress(int position, int length) {
                if (callback != null) {
                    // Download progress is mapped onto 0–95 so that 100 is sent only after the
                    // call succeeds; e.g. 300 of 600 bytes gives 47.5.
                    callback.onProgress(95 * (float) position / length);
                }
            }

            @Override
            public boolean isCancelled() {
                // Cancellation is polled from the callback; with no callback the download is never
                // cancelled.
                return callback != null && callback.isCancelled();
            }

            @Override
            public void onStart() {

            }
        });

        // -1 is the only result treated as failure; any other value counts as success.
        if (result == -1) {
            TaskQueue.post(0, new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.Strings.launcher_failed_retry_notification, Toast.LENGTH_SHORT).show();
                }
            });
            // Removes the partial download so no incomplete file is left in the download
            // directory.
            if (null != apkFile && apkFile.exists()) {
                deleteRecursively(apkFile);
            }

            StatsReporter.report(false, "beautify_theme_detail",
                    "click", "40",
                    "inlet", "2",
                    "context", "1");
        }

        // A failed download is not reported as complete. The caller is still told it finished, so
        // the apply button comes back for a retry.
        if (callback != null && !callback.isCancelled()) {
            if (result != -1) {
                callback.onProgress(100);
            }
            callback.onFinished();
        }
    }

    public static void deleteRecursively(File file) {
        deleteRecursively(file, true);
    }

    /**
     * Recursion always uses the one-argument form, so children are deleted even when deleteSelf is
     * false; the flag only spares the top-level entry, e.g. (dir, false) empties dir but keeps it.
     * A path that is neither a file nor a directory, such as one that doesn't exist, is left
     * untouched.
     */
    public static void deleteRecursively(File file, boolean deleteSelf) {
        if (file.isFile()) {
            if (deleteSelf) {
                file.delete();
            }
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            // listFiles returns null on an I/O error, which is handled the same as an empty
            // directory.
            if (files == null || files.length == 0) {
                if (deleteSelf) {
                    file.delete();
                }
            } else {
                for (File f : files) {
                    deleteRecursively(f);
                }

                if (deleteSelf) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns true as soon as the installer activity is started, not when installation completes,
     * and false only when the APK file is missing.
     */
    public static boolean installDownloaded(Context context) {
        boolean installed = true;

        File downloadDir = DownloadUtils.getDownloadDir(context, DownloadUtils.getDownloadDirName());
        File apkFile = new File(downloadDir, DownloadUtils.getApkFileName());
        if (apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            installed = false;
        }

        return installed;
    }

    /**
     * Calls arrive in the order onStart, onProgress, onFinished; isCancelled is polled during the
     * download and checked again before the final calls.
     */
    public static interface InstallCallback {
        public boolean isCancelled();

        public void onStart();

        public void onProgress(float progress);

        public void onFinished();
    }
}
