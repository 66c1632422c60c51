/*
 * Keeps one sprite drawable, draws it when one is set, and forward passes it, null included, to an
 * EffectTarget such as the key scene's registry.
 */
package com.android.inputmethod.keyboard.glEffect.effect.drawable;

import com.android.inputmethod.keyboard.glEffect.EffectTarget;
import com.cmcm.gl.engine.c3dengine.node.Node;

/**
 * Holds the drawable of a sprite effect, draws it, and hands it on to a target.
 */
public class DrawableHolder {

    private Node drawable;

    public void setDrawable(Node drawable) {
        this.drawable = drawable;
    }

    public void forward(EffectTarget target) {
        target.setDrawable(drawable);
    }

    public void draw() {
        if (drawable != null) {
            drawable.dispatchDraw();
        }
    }
}
