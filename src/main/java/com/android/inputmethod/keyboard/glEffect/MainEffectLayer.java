/*
 * A theme effect layer that fires each of its effects at a key's centre and renders inside the
 * effect view's draw command. render prepares the layers, ends the layer, then draws the effects.
 * onEffectStart and onEffectEnd start and stop the layer.
 */
package com.android.inputmethod.keyboard.glEffect;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.android.inputmethod.theme.Layer;
import com.android.inputmethod.theme.ThemeAssets;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.render.node.DrawNode;

import java.util.ArrayList;

/**
 * The theme's main effects: drawn inside the effect view's own draw command, and fired at the
 * centre of each key the keyboard hands over.
 */
public class MainEffectLayer extends EffectLayer {

    public MainEffectLayer(GlEffectManager manager, ThemeAssets theme, ArrayList<Layer> layers) {
        super(manager, theme, layers);
    }

    /**
     * y is negated, as the engine's y axis points up.
     */
    public void onKey(Key key) {
        // The key centre in view pixels: a key at x 100, width 80, y 200, height 100 gives 140 and
        // -250.
        float x = key.getX() + key.getWidth() / 2.0f;
        float y = -(key.getY() + key.getHeight() / 2.0f);
        for (int i = 0; i < getEffects().size(); i++) {
            getEffects().get(i).onTouch(x, y);
        }
    }

    public void render(GLDrawable drawable, DrawNode node) {
        prepareLayers(drawable, node);
        endLayer();
        drawEffects();
    }

    public void onEffectStart() {
        start();
    }

    public void onEffectEnd() {
        stop();
    }
}
