/*
 * Eager singleton whose only query always returns null, so every caller must fall back to its own
 * preview background states.
 */
package com.android.inputmethod.theme;

/**
 * The theme's drawable state sets for the key preview background.
 */
public class ThemeStates {

    private static final ThemeStates instance = new ThemeStates();

    public static ThemeStates getInstance() {
        return instance;
    }

    /**
     * Null: the shipped theme brings no states of its own, so the built-in ones are used.
     */
    public int[][][] getBackgroundStates() {
        return null;
    }
}
