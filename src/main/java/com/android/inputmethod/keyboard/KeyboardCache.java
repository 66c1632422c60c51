/*
 * A process-wide map from the id string that KeyboardLayoutSet.getKeyboard builds to the keyboard
 * parsed for it, so equal requests share one Keyboard instance until clear.
 */
package com.android.inputmethod.keyboard;

import java.util.HashMap;

/**
 * The keyboards that {@link KeyboardLayoutSet} has built, by layout, size, flags, editor action and mode.
 */
public final class KeyboardCache {
    private static final HashMap<String, Keyboard> KEYBOARDS = new HashMap<>();

    private KeyboardCache() {
    }

    static Keyboard get(String id) {
        return KEYBOARDS.get(id);
    }

    static void put(String id, Keyboard keyboard) {
        KEYBOARDS.put(id, keyboard);
    }

    /** Drops every built keyboard; the next activity builds its own. */
    public static void clear() {
        KEYBOARDS.clear();
    }
}
