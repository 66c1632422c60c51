package com.android.inputmethod.c;

import android.view.inputmethod.InputMethodSubtype;

/**
 * The input method subtypes of the keyboard.
 */
public final class c {
    private c() {
    }

    /** The current subtype: English (US), qwerty layout. */
    public static InputMethodSubtype ˈ() {
        return new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeLocale("en_US")
                .setSubtypeMode("keyboard")
                .setSubtypeExtraValue("KeyboardLayoutSet=qwerty")
                .build();
    }
}
