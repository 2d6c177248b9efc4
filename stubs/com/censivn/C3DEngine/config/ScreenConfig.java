// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): screen and view sizes in pixels,
// set by the engine from the display and by its view when laid out.
package com.censivn.C3DEngine.config;

public class ScreenConfig {
    public static int screenWidth, screenHeight;
    public static int width, height, viewportWidth;
}
