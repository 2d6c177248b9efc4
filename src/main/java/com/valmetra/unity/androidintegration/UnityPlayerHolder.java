/*
 * Implementers answer isVisible with whether they currently show the player.
 */
package com.valmetra.unity.androidintegration;

/**
 * Something that shows the Unity player, such as a wallpaper engine.
 */
public interface UnityPlayerHolder {
    boolean isVisible();
}
