/*
 * Lazily built singleton that owns the current ThemeAssets and its ThemeImpl. load builds both and
 * marks the theme as loading, and notifyEffectStart clears that mark and tells the listeners.
 * release releases and drops the theme so that a later load reads it again. getTrailColor needs a
 * loaded theme, since it reads currentTheme without a check.
 */
package com.android.inputmethod.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.android.inputmethod.theme.impl.ThemeImpl;
import com.cmcm.gl.view.GLView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Loads the app's theme from its assets and keeps it as the current theme. The theme is loading
 * from load() until its effect manager starts; then the listeners are told it is ready.
 */
public class ThemeManager {

    /**
     * Told when the current theme is ready.
     */
    public interface ThemeListener {
        void onThemeReady();
    }

    private static ThemeManager instance;

    private final ArrayList<ThemeListener> listeners = new ArrayList<ThemeListener>();
    private ThemeAssets currentTheme;
    private ThemeImpl themeImpl;
    private boolean loading;

    /**
     * Only creation is synchronized, so two threads asking at the same time still get one
     * instance.
     */
    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /**
     * Does nothing while a theme is loaded.
     */
    public void load(Context context) {
        if (currentTheme != null) {
            return;
        }
        try {
            // An IOException leaves currentTheme null, so a later load tries again; the exception
            // is rethrown unchecked.
            currentTheme = new ThemeAssets(context);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        themeImpl = new ThemeImpl(currentTheme.getEffects());
        loading = true;
    }

    public ThemeAssets getCurrentTheme() {
        return currentTheme;
    }

    public boolean isLoading() {
        return loading;
    }

    public void addListener(ThemeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ThemeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The effect manager started: loading ends and every listener is told.
     */
    public void notifyEffectStart() {
        loading = false;
        // Iterates over a copy so a listener can remove itself in onThemeReady without breaking
        // the loop.
        for (ThemeListener listener : new ArrayList<ThemeListener>(listeners)) {
            listener.onThemeReady();
        }
    }

    /**
     * Releases the current theme's effects and drops it.
     */
    public void release() {
        if (currentTheme != null) {
            currentTheme.release();
        }
        currentTheme = null;
        themeImpl = null;
        // Afterwards isThemeEnabled is false and getThemeImpl is null until the next load.
        loading = false;
    }

    public boolean isThemeEnabled() {
        return currentTheme != null;
    }

    public ThemeImpl getThemeImpl() {
        return themeImpl;
    }

    public int getTrailColor() {
        // Parsed again on every call.
        return Color.parseColor(currentTheme.getEffects().trailColor);
    }

    public ThemeAssets getDrawableSource() {
        return currentTheme;
    }

    public void applyBackground(GLView view, Drawable background) {
        view.setBackground(background);
    }

    public void applyBackgroundResource(GLView view, int resId) {
        view.setBackgroundResource(resId);
    }
}
