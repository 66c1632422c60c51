/*
 * Sees the keyboard's touch events. Only a first-finger ACTION_DOWN starts the manager's animator;
 * extra pointers, moves and ups leave it alone.
 */
package com.android.inputmethod.keyboard.glEffect;

import android.view.MotionEvent;

/**
 * Watches the keyboard's touches for the effect manager: a touch down keeps its effects
 * animating.
 */
public class TouchTracker {

    private final GlEffectManager manager;

    public TouchTracker(GlEffectManager manager) {
        this.manager = manager;
    }

    public void track(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            manager.startAnimator();
        }
    }
}
