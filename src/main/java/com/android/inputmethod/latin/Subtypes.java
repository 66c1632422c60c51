/*
 * Static only, with no instances: getCurrentSubtype builds a fresh subtype from fixed values on
 * every call, without asking the system which subtype is active.
 */
package com.android.inputmethod.latin;

import android.view.inputmethod.InputMethodSubtype;

/**
 * The input method subtypes of the keyboard.
 */
public final class Subtypes {
    private Subtypes() {
    }

    /** The current subtype: English (US), qwerty layout. */
    public static InputMethodSubtype getCurrentSubtype() {
        return new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeLocale("en_US")
                .setSubtypeMode("keyboard")
                .setSubtypeExtraValue("KeyboardLayoutSet=qwerty")
                .build();
    }
}
