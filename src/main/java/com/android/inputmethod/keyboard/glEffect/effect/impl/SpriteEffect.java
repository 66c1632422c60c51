/*
 * Shows a theme drawable named by config.label through a DrawableHolder rather than through a
 * scene node. Its content is a hidden ImageNode of size zero. render draws only the holder, and
 * forwardEvent passes an EffectTarget to the holder.
 */
package com.android.inputmethod.keyboard.glEffect.effect.impl;

import com.android.inputmethod.keyboard.glEffect.EffectTarget;
import com.android.inputmethod.keyboard.glEffect.effect.BaseEffect;
import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.android.inputmethod.keyboard.glEffect.effect.drawable.DrawableHolder;
import com.android.inputmethod.theme.ThemeManager;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.c3dengine.node.Node;

import java.io.IOException;

public class SpriteEffect extends BaseEffect {

    private Node view;
    private DrawableHolder holder = new DrawableHolder();

    public SpriteEffect(EffectLayer effectLayer, EffectConfig effectConfig) {
        super(effectLayer, effectConfig);

        try {
            // the loader can throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            // If loading throws IOException it is logged and the holder gets no drawable from this
            // call, yet the effect is still built.
            holder.setDrawable(ThemeManager.getInstance().getDrawableSource().getDrawable(effectConfig.label));
        } catch (IOException e) {
            e.printStackTrace();
        }

        view = new ImageNode(0, 0);
        // Hidden placeholder, so the base content is never shown; render draws the holder instead.
        view.visible(false);
        setContent(view);
    }

    public void forwardEvent(EffectTarget target) {
        holder.forward(target);
    }

    @Override
    public void render() {
        holder.draw();
    }
}
