// Stand-in for the CM ad SDK (com.cmcm.adsdk): the image downloader the app gives the SDK (none
// until set).
package com.cmcm.adsdk;

public class CMAdManagerFactory {
    private static ImageDownloadListener imageDownloadListener;

    public static ImageDownloadListener getImageDownloadListener() {
        return imageDownloadListener;
    }

    public static void setImageDownloadListener(ImageDownloadListener listener) {
        imageDownloadListener = listener;
    }

    public interface ImageDownloadListener {
        void getBitmap(String url, boolean cacheOnly, BitmapListener listener);
    }
}
