/*
 * Declares one argument-free hook for the end of an effect run.
 */
package com.android.inputmethod.keyboard.glEffect.task;

/**
 * Told when an effect run has ended and its state is released.
 */
public interface EffectCallback {
    void onRelease();
}
