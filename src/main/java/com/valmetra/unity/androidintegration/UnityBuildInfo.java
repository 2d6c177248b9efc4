/*
 * A single instance is built when the class loads, and getInstance always returns that same
 * object, so every caller reads one fixed version string.
 */
package com.valmetra.unity.androidintegration;

/**
 * The version of the Unity engine the wallpaper was built with.
 */
public final class UnityBuildInfo {
    private static final UnityBuildInfo INSTANCE = new UnityBuildInfo("5.6.4f1");

    private final String unityVersion;

    private UnityBuildInfo(String unityVersion) {
        this.unityVersion = unityVersion;
    }

    public static UnityBuildInfo getInstance() {
        return INSTANCE;
    }

    public String getUnityVersion() {
        return unityVersion;
    }
}
