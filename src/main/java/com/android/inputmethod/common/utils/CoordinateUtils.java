/*
 * Reads index 0 as x and index 1 as y, so any array passed in needs at least two elements.
 */
package com.android.inputmethod.common.utils;

/**
 * Reads x and y from an {x, y} pair.
 */
public final class CoordinateUtils {
    private CoordinateUtils() {
    }

    public static int getOffsetX(int[] coords) {
        return coords[0];
    }

    public static int getOffsetY(int[] coords) {
        return coords[1];
    }
}
