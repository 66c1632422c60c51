package com.cmcm.theme.adapter;

/**
 * Stand-in for the keyboard app's theme manager adapter: its ripple offset setting, 0 here.
 */
public class ThemeManagerAdapter {

    private static final ThemeManagerAdapter instance = new ThemeManagerAdapter();

    public static ThemeManagerAdapter getInstance() {
        return instance;
    }

    public int getSetting() {
        return 0;
    }
}
