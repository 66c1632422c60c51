package com.cmcm.keyboard.aidl;

/** Receives the result of IThemeManager.applyTheme. */
interface ApplyCallback {
    void onResult(int actionId);
}
