package com.cmcm.keyboard.aidl;

import com.cmcm.keyboard.aidl.ApplyCallback;

/** The keyboard app's theme service, bound by a theme package to apply its theme. */
interface IThemeManager {
    /** A token identifying this connection to the keyboard. */
    String getToken();

    /**
     * Applies the theme named by params (a JSON object with PACKAGE_NAME and CN, or the bare
     * package name) and answers through callback: 0 applied, 1 failed, 2 keyboard must be
     * installed or updated.
     */
    void applyTheme(String params, ApplyCallback callback);
}
