/*
 * One static helper, with no instances, that reads a fraction with base and pbase 1, so values
 * come back unscaled.
 */
package com.android.inputmethod.keyboard.utils;

import com.android.inputmethod.theme.ThemeTypedArray;

/**
 * Reads attribute values that keyboard attributes give as fractions.
 */
public final class AttributeUtils {
    private AttributeUtils() {
    }

    /** The fraction at the index (e.g. "150%" gives 1.5), or the default when it is not set. */
    public static float getFloat(ThemeTypedArray array, int index, float defaultValue) {
        return array.getFraction(index, 1, 1, defaultValue);
    }
}
