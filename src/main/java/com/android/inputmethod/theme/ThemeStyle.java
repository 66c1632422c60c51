package com.android.inputmethod.theme;

/**
 * Style of an effect in the theme's effects config. The shipped theme sets none.
 */
public class ThemeStyle {
}
