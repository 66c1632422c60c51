/*
 * Shares one process-wide instance that holds the application context and the scale of the
 * keyboard view to the full-size keyboard. getContext returns null until setContext has run, and
 * setContext throws on a null context.
 */
package com.cmcm.keyboard.base;

import android.content.Context;

/**
 * What the keyboard parts share: the application context and the scale of the keyboard view to
 * the full-size keyboard (1 until the view is laid out).
 */
public final class KeyboardEnvironment {
    private static final KeyboardEnvironment INSTANCE = new KeyboardEnvironment();

    private Context context;
    private float scale = 1f;

    private KeyboardEnvironment() {
    }

    public static KeyboardEnvironment getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        // Keeps the application context, not the one passed in, so an Activity handed here is not
        // held by the singleton.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
