/*
 * Receives the drawable a sprite effect forwards, as DrawableHolder.forward does.
 */
package com.android.inputmethod.keyboard.glEffect;

import com.cmcm.gl.engine.c3dengine.node.Node;

/**
 * Takes the drawable an effect hands on.
 */
public interface EffectTarget {
    void setDrawable(Node drawable);
}
