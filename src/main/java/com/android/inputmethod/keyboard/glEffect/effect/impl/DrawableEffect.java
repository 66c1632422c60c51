/*
 * Uses the scene's DrawableRegistry as its content and listens for changes to it. Each node the
 * registry reports as changed is passed to applyShaderParams, so an EffectShader on that node gets
 * this effect's resolution, colours, time, touches and scale.
 */
package com.android.inputmethod.keyboard.glEffect.effect.impl;

import com.android.inputmethod.keyboard.glEffect.effect.BaseEffect;
import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.android.inputmethod.keyboard.glEffect.effect.drawable.DrawableRegistry;
import com.cmcm.gl.engine.c3dengine.node.Node;

public class DrawableEffect extends BaseEffect {

    public DrawableEffect(EffectLayer effectLayer, EffectConfig effectConfig) {
        super(effectLayer, effectConfig);

        DrawableRegistry drawableRegistry = effectLayer.getHost().getRenderer().getScene().getDrawableRegistry();
        drawableRegistry.addListener(new DrawableRegistry.DrawableListener() {
            @Override
            public void onDrawableChanged(Node currentNode) {
                applyShaderParams(currentNode);
            }
        });
        // With the registry as content, prepareFrame and render act on it directly.
        setContent(drawableRegistry);
    }
}
