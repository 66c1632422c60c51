package com.fx.engine.core.util;

/**
 * Stand-in for the glow effect player library's vertical offset of the drawn glow, in viewport
 * pixels.
 */
public class ViewportOffset {

    private static float offsetY;

    public static void setOffsetY(float y) {
        offsetY = y;
    }

    public static float getOffsetY() {
        return offsetY;
    }
}
