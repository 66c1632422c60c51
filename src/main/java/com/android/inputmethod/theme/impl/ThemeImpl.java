/*
 * Parses the theme's text and preview colour strings once, when built, so an unparseable string
 * fails theme loading with the IllegalArgumentException from Color.parseColor.
 */
package com.android.inputmethod.theme.impl;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.android.inputmethod.theme.ThemeAssets;
import com.cmcm.keyboard.base.KeyboardEnvironment;
import com.cmcm.keyboard.base.R;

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
     * A new drawable on each call, as each preview view needs its own state: the keyboard's
     * preview background, at its size, in the theme's colour.
     */
    public StateListDrawable getPreviewBackground() {
        StateListDrawable background = new StateListDrawable();
        GradientDrawable preview = (GradientDrawable) KeyboardEnvironment.getInstance().getContext()
                .getDrawable(R.drawable.keyboard_key_preview_background).mutate();
        preview.setColor(previewColor);
        // The empty state set matches every state, so the coloured shape always shows.
        background.addState(new int[0], preview);
        return background;
    }
}
