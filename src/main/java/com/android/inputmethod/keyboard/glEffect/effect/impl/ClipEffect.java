/*
 * Draws a BackgroundGlowEffect as its content and keeps it sized to the host layer. The
 * constructor reads forceClip (default true) to turn on clipping in the host. It reads autoSleep
 * (default false) to decide whether to call markReady at once. Each frame resizes the glow after
 * the base prepare step, and onRelease frees it.
 */
package com.android.inputmethod.keyboard.glEffect.effect.impl;

import com.android.inputmethod.keyboard.glEffect.background.BackgroundGlowEffect;
import com.android.inputmethod.keyboard.glEffect.effect.BaseEffect;
import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.android.inputmethod.theme.ThemeProperties;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.render.node.DrawNode;

public class ClipEffect extends BaseEffect {

    private BackgroundGlowEffect glow;

    public ClipEffect(EffectLayer effectLayer, EffectConfig effectConfig) {
        super(effectLayer, effectConfig);

        if (ThemeProperties.getBoolean(getConfig().jsonParams, "forceClip", true))
            getHost().enableClip();

        if (!ThemeProperties.getBoolean(getConfig().jsonParams, "autoSleep", false))
            markReady();

        glow = new BackgroundGlowEffect(effectLayer.getTheme().getContext());
        setContent(glow);
    }


    /**
     * Passes the offset straight to the glow.
     */
    public void setYOffset(float yOffset) {
        glow.setYOffset(yOffset);
    }

    @Override
    public void prepareFrame(GLDrawable glDrawable, DrawNode drawNode) {
        super.prepareFrame(glDrawable, drawNode);

        // The clip size follows the host's getWidth and getHeight every frame, truncated to int.
        int width = (int) getHost().getWidth();
        int height = (int) getHost().getHeight();
        glow.setSize(width, height);
    }

    @Override
    public void onRelease() {
        glow.release();
    }
}
