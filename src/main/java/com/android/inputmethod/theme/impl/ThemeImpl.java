package com.android.inputmethod.theme.impl;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import com.android.inputmethod.theme.ThemeAssets;

/**
 * The colours the current theme gives the keyboard's key previews.
 */
public class ThemeImpl {

    private final int textColor;
    private final int previewColor;

    public ThemeImpl(ThemeAssets.Effects effects) {
        textColor = Color.parseColor(effects.textColor);
        previewColor = Color.parseColor(effects.previewColor);
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * A new drawable on each call, as each preview view needs its own state.
     */
    public StateListDrawable getPreviewBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[0], new ColorDrawable(previewColor));
        return background;
    }
}
