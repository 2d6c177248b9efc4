/*
 * The contract for a loadable ad: load it, check readiness, read its source, show it and receive
 * its events.
 */
package com.telbenex.launcher.theme.ad;

public interface AdProvider {

    public interface Listener {
        void onAdShown();
        void onAdFailed();
        void onAdLoaded();
    }

    void load();

    boolean isReady();

    String getAdSource();

    void setListener(Listener listener);

    void show();
}
