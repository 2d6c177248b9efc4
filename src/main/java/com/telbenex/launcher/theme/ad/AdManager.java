/*
 * A singleton that runs two interstitial ads: a primary one built from place 1001 and a fallback
 * built from place 1002. The places come from the asset file ad_new.json. loadAds reads and parses
 * that file on a worker pool, then loadConfigs creates both providers, starts their loads and sets
 * a 5-second timeout on the primary. The primary's callback or the timeout, whichever runs first,
 * reports the load result with its elapsed time and tells the StateListener whether the primary is
 * ready. showPrimaryAd, tryShowFallback and setPending show ads and report it, and setPending can
 * hold a store page for flushPending. init or initTheme must set the context before loadAds runs.
 */
package com.telbenex.launcher.theme.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.telbenex.base.util.StoreUtils;
import com.telbenex.launcher.cmbase.utils.TaskQueue;
import com.telbenex.launcher.theme.base.report.StatsReporter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance holds all state, so the worker-pool tasks, the provider callbacks and the UI
 * calls all read and write the same fields.
 */
public enum AdManager {
    INSTANCE;

    public interface Callbacks {
        void onDone();
        void onError();
    }

    /**
     * Hears whether the primary ad became ready, through the callback or the timeout;
     * tryShowFallback uses isLoaded to skip the fallback.
     */
    public interface StateListener {
        void onAdReady();
        void onAdUnavailable();
        boolean isLoaded();
    }

    /**
     * Reports the fallback's events under class "2", with times measured from fallbackStartTime;
     * adId is filled in by the show paths so that a show is reported with the resolved source
     * code.
     */
    class FallbackCallback implements AdProvider.Listener {
        private String adId;
        public void setAdId(String adId) {
            this.adId = adId;
        }

        @Override
        public void onAdShown() {
            // Pending package and source are set by setPending just before it shows the fallback,
            // so "3" marks a show from that path and "2" marks a show from tryShowFallback.
            if (TextUtils.isEmpty(pendingPackage) && TextUtils.isEmpty(pendingSource)) {
                reportAdClick("2", adId);
            } else {
                reportAdClick("3", adId);
            }
        }

        @Override
        public void onAdFailed() {
            // For example, a failure 1200 ms after loadConfigs reports value "2", result "2" and
            // load time "1200"; unlike the primary, there is no timeout to cancel and no listener
            // to tell.
            long duration = System.currentTimeMillis() - fallbackStartTime;
            reportReturn("2", "2", "" + duration);
        }

        @Override
        public void onAdLoaded() {
            long duration = System.currentTimeMillis() - fallbackStartTime;
            reportReturn("2", "1", "" + duration);
        }
    }

    /**
     * Reports the primary's events under class "1" and, unlike the fallback, tells the
     * StateListener about the outcome.
     */
    class PrimaryCallback implements AdProvider.Listener {
        private String adId;
        public void setAdId(String adId) {
            this.adId = adId;
        }
        @Override
        public void onAdShown() {
            reportAdClick("1", adId);
        }

        @Override
        public void onAdFailed() {
            // Cancelling the timeout makes this callback the only reporter. The timeout in turn
            // detaches this listener, so exactly one of the two reports the result.
            handler.removeCallbacks(timeoutTask);
            long duration = System.currentTimeMillis() - primaryStartTime;
            reportReturn("1", "2", "" + duration);
            if (stateListener != null) {
                stateListener.onAdUnavailable();
            }
        }

        @Override
        public void onAdLoaded() {
            handler.removeCallbacks(timeoutTask);
            long duration = System.currentTimeMillis() - primaryStartTime;
            reportReturn("1", "1", "" + duration);
            // Once showPrimaryAd has run, a later load no longer prompts the listener to show
            // again.
            if (!adDisplayed) {
                notifyAdReady();
            }
        }
    }

    private Context context;
    /**
     * Only stored and returned by setAdVisible and getAdVisible.
     */
    private boolean adVisible;
    /**
     * Set by showPrimaryAd and cleared by init and initTheme; it suppresses onAdReady after a
     * display.
     */
    private boolean adDisplayed;
    /**
     * While true, tryShowFallback never shows the fallback.
     */
    private boolean preferFallback;
    private long primaryStartTime;
    private long fallbackStartTime;
    private AdProvider primaryAd;
    private AdProvider fallbackAd;
    private PrimaryCallback primaryCallback;
    private FallbackCallback fallbackCallback;
    /**
     * A store page request kept by setPending and cleared by flushPending; FallbackCallback also
     * reads the package and source to tell which path showed the fallback.
     */
    private boolean hasPending;
    private String pendingPackage;
    private String pendingSource;
    /**
     * Static, so the static report methods, including those called from NativeAdLoader, can add it
     * to their events.
     */
    private static String themeId;
    private StateListener stateListener;
    private Handler handler;

    /**
     * Posted 5000 ms after loadConfigs. It reports result "1" if the primary is ready and "0"
     * otherwise; for example, a run at 5003 ms with no ready ad reports value "1", result "0" and
     * load time "5003". When place 1001 is missing, primaryAd is null and the result is always
     * "0".
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            long end = System.currentTimeMillis();
            if (primaryAd != null) {
                primaryAd.setListener(null); // no callback any more
            }
            if (primaryAd != null && primaryAd.isReady()) {
                notifyAdReady();
                reportReturn("1", "1", "" + (end - primaryStartTime));
            } else {
                if (stateListener != null) {
                    stateListener.onAdUnavailable();
                }
                reportReturn("1", "0", "" + (end - primaryStartTime));
            }
        }
    };

    AdManager() {
        hasPending = false;
    }

    private void reportBackClick(String token, String type) {
        StatsReporter.report(false, "beautify_theme_back_click", "cminstalled", token, "click", type);
    }

    /**
     * Does nothing unless the primary exists, is ready and a listener is set.
     */
    private void notifyAdReady() {
        if (primaryAd != null && primaryAd.isReady() && stateListener != null) {
            stateListener.onAdReady();
        }
    }

    private static boolean isCmiSource(String source) {
        return !TextUtils.isEmpty(source) && source.startsWith("cmi");
    }

    private static boolean startsWithPrefix(String source, String prefix) {
        return !TextUtils.isEmpty(source) && source.startsWith(prefix);
    }

    /**
     * Prefixes are checked in a fixed order and the first match wins. For example, "fbn_x" gives
     * "4", while a null, empty or unmatched source gives "0".
     */
    private String resolveAdSource(String source) {
        if (startsWithPrefix(source, "fbi")) {
            return "1";
        }
        if (startsWithPrefix(source, "googlei")) {
            return "3";
        }
        if (startsWithPrefix(source, "fbn")) {
            return "4";
        }
        return isCmiSource(source) ? "2" : "0";
    }

    /**
     * The result is keyed by placeid, so a duplicate placeid replaces the earlier place. Pairs
     * with an empty name or parameter are dropped, but their place is still added, possibly with
     * an empty list. A JSONException stops the parse and returns the places read so far.
     */
    public static HashMap<Integer, AdPlace> parseAdPlaces(String jsonString) {
        HashMap<Integer, AdPlace> ret = new HashMap<Integer, AdPlace>();
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray places = json.getJSONArray("poslist");
            if (places != null) {
                int len = places.length();
                for (int i = 0; i < len; ++i) {
                    AdPlace place = new AdPlace();
                    JSONObject jsonPlace = places.getJSONObject(i);
                    int placeId = jsonPlace.getInt("placeid");
                    JSONArray infos = jsonPlace.getJSONArray("info");
                    int infoCount = infos.length();
                    List<AdPlace.AdInfo> placeInfos = new ArrayList<AdPlace.AdInfo>();
                    for (int j = 0; j < infoCount; ++j) {
                        JSONObject jsonAdInfo = infos.getJSONObject(j);
                        String name = jsonAdInfo.getString("name");
                        String parameter = jsonAdInfo.getString("parameter");
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(parameter)) {
                            AdPlace.AdInfo info = new AdPlace.AdInfo();
                            info.name = name;
                            info.parameter = parameter;
                            placeInfos.add(info);
                        }
                    }
                    place.infos = placeInfos;
                    place.placeId = placeId;
                    ret.put(placeId, place);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void reportAdClick(String value, String cls) {
        StatsReporter.report(false, "beautify_theme_adSDK_clickAD", "click", value, "class", cls, "themeid",themeId);
    }

    /**
     * Copies the asset in 4 KB chunks and decodes it with the platform default charset. On any
     * exception it returns whatever was read before the failure, possibly an empty string, which
     * loadAds treats as no config.
     */
    public static String readAssetFile(Context context, String file) {
        BufferedInputStream bis = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int read;
        byte[] buffer= new byte[4096];
        try {
            bis = new BufferedInputStream(context.getAssets().open(file));
            while ((read = bis.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }

        } catch (IOException e) {
            Log.e("", "IOException :" + e.getMessage());
        } catch (Exception e) {

        } finally {
            closeQuietly(bis);
        }

        return outputStream.toString();
    }

    /**
     * Ignores close failures, so cleanup in a finally block cannot replace the caller's result.
     */
    private static void closeQuietly(Closeable resource) {
        try {
            if (null != resource) {
                resource.close();
            }
        } catch (IOException e) {}
    }

    public static void reportLoad(String cls) {
        StatsReporter.report(false, "beautify_theme_adSDK_LoadAD", "value", cls, "themeid",themeId);
    }

    public static void reportShow(String cls, String value) {
        StatsReporter.report(false, "beautify_theme_adSDK_showAD", "class", cls, "value", value, "themeid",themeId);
    }

    /**
     * The value is the ad class ("1" primary, "2" fallback, "4" native). The result is "1" for
     * loaded, "2" for failed and "0" for a timeout.
     */
    public static void reportReturn(String cls, String value, String duration) {
        StatsReporter.report(false, "beautify_theme_adSDK_ReturnAD", "value", cls, "themeid", themeId, "result", value, "loadtime", duration);
    }

    /**
     * Runs on TaskQueue pool 0. The load stat and the timeout start even when place 1001 is
     * absent.
     */
    private void loadConfigs(HashMap<Integer, AdPlace> configs) {
        AdPlace place;
        List<AdPlace.AdInfo> infos;
        place = configs.get(1001);
        if (place != null) {
            infos = place.infos;
            primaryAd = new InterstitialAdManager(context, infos);
            primaryCallback = new PrimaryCallback();
            primaryAd.setListener(primaryCallback);
            primaryAd.load();
        }
        primaryStartTime = System.currentTimeMillis();
        reportLoad("1");
        // new Handler() binds to the calling thread's Looper. The handler is kept in a field so
        // PrimaryCallback can cancel this same timeout.
        handler = new Handler();
        handler.postDelayed(timeoutTask, 5000);

        place = configs.get(1002);
        if (place != null) {
            infos = place.infos;
            fallbackAd = new InterstitialAdManager(context, infos);
            fallbackCallback = new FallbackCallback();
            fallbackAd.setListener(fallbackCallback);
            fallbackAd.load();
        }
        fallbackStartTime = System.currentTimeMillis();
        reportLoad("2");
    }

    /**
     * Opens the store page only when the flag is set and both package and source are non-empty.
     * After that it clears all three, so a repeat call does nothing.
     */
    public void flushPending() {
        if (hasPending && !TextUtils.isEmpty(pendingPackage) && !TextUtils.isEmpty(pendingSource)) {
            StoreUtils.openDetails(context, pendingPackage, pendingSource);
            hasPending = false;
            pendingPackage = null;
            pendingSource = null;
        }
    }

    public void setAdVisible(boolean visible) {
        adVisible = visible;
    }

    public boolean getAdVisible() {
        return adVisible;
    }

    /**
     * Requires primaryAd to exist, so place 1001 must have been loaded. adId is set before show so
     * that onAdShown reports it.
     */
    public void showPrimaryAd() {
        String adId = resolveAdSource(primaryAd.getAdSource());
        if (primaryCallback != null) {
            primaryCallback.setAdId(adId);
        }
        reportShow(adId, "1");

        primaryAd.show();
        // This blocks any later onAdReady from PrimaryCallback.
        adDisplayed = true;
    }

    /**
     * Returns true without showing anything if the listener already reports loaded. Otherwise the
     * fallback is shown only when preferFallback and applyRequested are both false and the
     * fallback is ready.
     */
    public boolean tryShowFallback(boolean applyRequested) {
        boolean ret = false;
        // A listener that reports loaded counts as handled, so the fallback stays hidden and true
        // is returned.
        if (stateListener != null && stateListener.isLoaded()) {
            ret = true;
        } else if (!preferFallback && !applyRequested && fallbackAd != null && fallbackAd.isReady()) {
            String adId = resolveAdSource(fallbackAd.getAdSource());
            if (fallbackCallback != null) {
                fallbackCallback.setAdId(adId);
            }
            reportShow(adId, "2");
            String value = preferFallback ? "1" : "2";
            reportBackClick(value, "2");

            fallbackAd.show();
            ret = true;
        }
        return ret;
    }

    /**
     * Reads and parses the config on TaskQueue pool 6, then runs loadConfigs on pool 0 after
     * 200 ms. context must be set by init or initTheme first. An empty file or config starts no
     * load and no timeout.
     */
    public void loadAds() {
        // Pool 6 does the file reading and parsing. Only a non-empty config is handed to pool 0.
        TaskQueue.post(6, new Runnable() {
            @Override
            public void run() {
                String json = readAssetFile(context.getApplicationContext(), "ad_new.json");
                if (!TextUtils.isEmpty(json)) {
                    final HashMap<Integer, AdPlace> configs = parseAdPlaces(json);
                    if (!configs.isEmpty()) {
                        TaskQueue.postDelayed(0, new Runnable() {
                            @Override
                            public void run() {
                                loadConfigs(configs);
                            }
                        }, 200);
                    }
                }
            }
        });
    }

    public void init(Context ctx) {
        context = ctx;
        adDisplayed = false;
    }

    /**
     * Although written through the instance, themeId is the static field that every later stats
     * event carries.
     */
    public void initTheme(Context ctx, boolean preferFallback, String themeID) {
        context = ctx;
        this.preferFallback = preferFallback;
        this.themeId = themeID;
        adDisplayed = false;
    }


    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setPreferFallback(boolean prefer) {
        preferFallback = prefer;
    }

    /**
     * If the fallback is ready it is shown and the store page is kept for a later flushPending;
     * otherwise it is opened at once.
     */
    public void setPending(boolean hasPending, String packageName, String source) {
        // These are stored before the fallback shows, so FallbackCallback.onAdShown sees them
        // non-empty and reports "3".
        this.hasPending = hasPending;
        pendingPackage = packageName;
        pendingSource = source;
        // With no ready fallback, the page opens at once. If hasPending is false, nothing opens,
        // but the package and source stay set.
        if (fallbackAd != null && fallbackAd.isReady()) {
            fallbackAd.show();
            String adId = resolveAdSource(fallbackAd.getAdSource());
            if (fallbackCallback != null) {
                fallbackCallback.setAdId(adId);
            }
            reportShow(adId, "3");
        } else {
            flushPending();
        }
    }
}
