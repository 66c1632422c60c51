/*
 * Engine-wide mutable statics that any code can read or write, so a change applies to every scene
 * at once.
 */
package com.cmcm.gl.engine.c3dengine.math;

import android.content.res.Resources;

/**
 * Scene units and camera constants. GL units are pixels times unitSize; the camera values are
 * scaled together with unitSize when the scene is shown smaller than the screen.
 */
public class GlMath {
    public static final float DEFAULT_SCALE = 1f;
    /**
     * Height of the render surface in pixels, set when the surface changes.
     */
    public static int screenHeight;
    public static float cameraDistance = 1000f;
    public static float nearPlane = 10f;
    public static float farPlane = 5000f;
    public static float depthOffset = 200f;
    public static float unitSize = 1f;

    /**
     * Uses the system display density: with density 2, 16 dp gives 32 pixels.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * With unitSize 0.5, 100 pixels become 50 GL units.
     */
    public static float toGl(float pixels) {
        return pixels * unitSize;
    }
}
