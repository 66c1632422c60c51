/*
 * An effect layer drawn over the others. render prepares the layers for the given drawable and
 * node, ends the layer, then draws its effects. The two-argument constructor builds it without
 * theme layers, and onPrepare starts it.
 */
package com.android.inputmethod.keyboard.glEffect;

import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.android.inputmethod.theme.Layer;
import com.android.inputmethod.theme.ThemeAssets;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.render.node.DrawNode;

import java.util.ArrayList;

/**
 * The effects drawn over everything else, inside the effect view's own draw command. It exists
 * with or without theme layers.
 */
public class OverlayEffectLayer extends EffectLayer {

    public OverlayEffectLayer(GlEffectManager manager, ThemeAssets theme) {
        super(manager, theme);
    }

    public OverlayEffectLayer(GlEffectManager manager, ThemeAssets theme, ArrayList<Layer> layers) {
        super(manager, theme, layers);
    }

    public void render(GLDrawable drawable, DrawNode node) {
        prepareLayers(drawable, node);
        endLayer();
        drawEffects();
    }

    public void onPrepare() {
        start();
    }
}
