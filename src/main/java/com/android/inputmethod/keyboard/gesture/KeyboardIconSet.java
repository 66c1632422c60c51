/*
 * Loads key icons by resource id from the stored context and sets each drawable's bounds to its
 * intrinsic size at the origin before returning it.
 */
package com.android.inputmethod.keyboard.gesture;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Gives key icons, by drawable resource id, with their intrinsic bounds.
 */
public final class KeyboardIconSet {
    private final Context context;

    public KeyboardIconSet(Context context) {
        this.context = context;
    }

    public Drawable getIconDrawable(int iconId) {
        final Drawable icon = context.getDrawable(iconId);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        return icon;
    }
}
