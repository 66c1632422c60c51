package com.android.inputmethod.keyboard.b;

import android.content.res.Resources;

import com.cmcm.keyboard.base.R;

/**
 * The default keyboard size: the display width and the keyboard_height dimension.
 */
public final class a {
    private a() {
    }

    public static int ʻ(Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    public static int ʼ(Resources res) {
        return res.getDimensionPixelSize(R.dimen.keyboard_height);
    }
}
