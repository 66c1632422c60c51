/*
 * Reads the key text colour and two label size ratios from the theme's keyboard attributes once,
 * at construction. It falls back to white, 0.5 and 0.3 when the theme gives no value.
 */
package com.android.inputmethod.keyboard.gesture;

import android.graphics.Color;

import com.android.inputmethod.keyboard.utils.AttributeUtils;
import com.android.inputmethod.theme.ThemeTypedArray;
import com.cmcm.keyboard.base.R;

/**
 * Key label colour and sizes, the sizes as fractions of the key height.
 */
public final class KeyboardStyle {
    public final int textColor;
    /**
     * For example, 0.5 on a 120 px high key gives 60 px letters.
     */
    public final float letterRatio;
    public final float labelRatio;

    public KeyboardStyle(ThemeTypedArray keyboardAttr) {
        textColor = keyboardAttr.getColor(R.styleable.MainKeyboardView_keyTextColor, Color.WHITE);
        letterRatio = AttributeUtils.getFloat(keyboardAttr,
                R.styleable.MainKeyboardView_keyLetterRatio, 0.5f);
        labelRatio = AttributeUtils.getFloat(keyboardAttr,
                R.styleable.MainKeyboardView_keyLabelRatio, 0.3f);
    }
}
