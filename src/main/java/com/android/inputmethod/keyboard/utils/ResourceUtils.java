/*
 * Static helpers with no instances; the width follows the current display metrics, so it changes
 * with rotation, while the height is read from resources.
 */
package com.android.inputmethod.keyboard.utils;

import android.content.res.Resources;

import com.cmcm.keyboard.base.R;

/**
 * The default keyboard size: the display width and the keyboard_height dimension.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static int getDefaultKeyboardWidth(Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    public static int getDefaultKeyboardHeight(Resources res) {
        return res.getDimensionPixelSize(R.dimen.keyboard_height);
    }
}
