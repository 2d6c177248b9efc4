/*
 * Static checks on device and user state that decide whether ads load and whether the start is
 * reported. shouldReportStart combines the region check with the stored EU consent flag. The
 * start-reported flag in the default preferences lets callers report the start only once. Only
 * getXaid depends on initialize having stored the application context, and it returns an empty
 * string before that. The other checks take a context on every call.
 */
package com.telbenex.launcher.cmbase.utils;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcm.livewallpaper.LiveWallpaperService;
import com.telbenex.base.util.PackageUtils;
import com.telbenex.base.util.SystemUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CmUtils {
    /**
     * The home app package checked by isPrimaryLauncher and isLauncherInstalled.
     */
    private static final String LAUNCHER_PACKAGE = "com.telbenex.launcher";
    private static final String START_REPORTED = "start_reported";
    // EU and EEA countries, ISO 3166 codes.
    private static final List<String> EUROPE_COUNTRIES = Arrays.asList("at", "be", "bg", "hr", "cy", "cz", "dk",
            "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro",
            "sk", "si", "es", "se", "gb", "is", "li", "no");

    /**
     * Set by initialize and read only by getXaid.
     */
    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * The country of the SIM, else of the network, else of the locale.
     */
    public static boolean isEuropeRegion(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Lookup order is the SIM country, then the network country when that is empty, then the
        // locale country; a null TelephonyManager goes straight to the locale.
        String country = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps "IS" as "is"; lowercasing under a Turkish default locale would produce a
        // dotless i and miss the list. An empty locale country gives false.
        return country != null && EUROPE_COUNTRIES.contains(country.toLowerCase(Locale.US));
    }

    /**
     * True once the user has agreed to the EU protocol (the flag the consent dialog stores).
     */
    public static boolean hasAgreed(Context ctx) {
        // The flag lives in the "isFirstLauncher" preferences file, not in the default
        // preferences, and reads as false when absent.
        return ctx.getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE)
                .getBoolean("isAgreeEuropeUnionProtocol", false);
    }

    public static boolean isLowEndDevice(Context ctx) {
        // getMemoryLevel returns 0 exactly for low-RAM devices, so this is true only on those.
        return SystemUtils.getMemoryLevel(ctx) <= 0;
    }

    /**
     * The advertising id ThemeBaseActivity cached, or "" before it is known.
     */
    public static String getXaid() {
        if (context == null) {
            return "";
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_gaid_info", "");
    }

    public static boolean isPrimaryLauncher(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Without a chosen default home app, resolveActivity can return the system chooser, whose
        // package does not match, so this is true only when the launcher is the default.
        ResolveInfo info = ctx.getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo != null
                && LAUNCHER_PACKAGE.equals(info.activityInfo.packageName);
    }

    public static boolean isLauncherInstalled(Context ctx) {
        return PackageUtils.isInstalled(ctx.getPackageManager(), LAUNCHER_PACKAGE);
    }

    public static boolean isWallpaperSet(Context ctx) {
        WallpaperInfo info = WallpaperManager.getInstance(ctx).getWallpaperInfo();
        // Both the package and the service class must match, so a different wallpaper from this
        // app does not count, and neither does this service name under another package.
        return info != null && ctx.getPackageName().equals(info.getPackageName())
                && LiveWallpaperService.class.getName().equals(info.getServiceName());
    }

    public static boolean isStartReported(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(START_REPORTED, false);
    }

    public static void setStartReported(Context ctx) {
        // Nothing here clears the flag, so isStartReported stays true for as long as the app data
        // exists.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(START_REPORTED, true).apply();
    }

    /**
     * The start is reported outside Europe, or in Europe once the user has agreed.
     */
    public static boolean shouldReportStart(Context ctx) {
        return !isEuropeRegion(ctx) || hasAgreed(ctx);
    }
}
