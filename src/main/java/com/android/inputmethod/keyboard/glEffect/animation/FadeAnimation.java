/*
 * Fades the keyboard's key effects in behind a growing full-layer sprite. The constructor builds
 * an ImageNode sprite with an empty texture, and a draw callback that binds each hardware-drawn
 * texture to the sprite and centres it on the key layout. fadeIn grows the sprite from nothing. A
 * second, delayed tween then raises the alpha of every effect in the manager's key layer group, so
 * the key effects appear as the sprite finishes. The callback and the tweens share the same
 * EffectState and sprite.
 */
package com.android.inputmethod.keyboard.glEffect.animation;

import android.view.View;

import com.android.inputmethod.keyboard.glEffect.EffectState;
import com.android.inputmethod.keyboard.glEffect.effect.BaseEffect;
import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.c3dengine.tween.Easing;
import com.cmcm.gl.engine.c3dengine.tween.EmptyTarget;
import com.cmcm.gl.engine.c3dengine.tween.Tween;
import com.cmcm.gl.engine.c3dengine.tween.TweenManager;
import com.cmcm.gl.engine.node.RenderProperties;
import com.cmcm.gl.engine.state.GlState;
import com.cmcm.gl.engine.texture.Texture;
import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.callbacks.HardwareDrawCallback;

import java.util.ArrayList;

public class FadeAnimation {

    private EffectState state;
    private final ImageNode sprite;
    private HardwareDrawCallback drawCallback;
    private GLView view;

    public FadeAnimation(EffectState state) {
        this.state = state;
        drawCallback = new HardwareDrawCallback(){
            @Override
            public void onHardwareDraw(RenderProperties root, int textureHandle,
                                       int textureWidth, int textureHeight) {
                // Scales the root alpha by 255, the same range used for the sprite's alpha in
                // fadeIn, before the sprite's texture id is replaced with this frame's texture
                // handle.
                GlState.setMatrix(root.matrix, root.alpha * 255f);
                sprite.texture().setId(textureHandle);
                // Recentring runs only when resize reports true. With no key layout, w and h are
                // 0. Example: a 1080x600 texture over a 1080x500 layout moves the points by (0,
                // -50) and places the sprite at (540, -250).
                if (sprite.resize(textureWidth, textureHeight)) {
                    float w, h;
                    if (state.getManager().getRenderer().getKeyLayout() == null) {
                        w = h = 0;
                    } else {
                        w = state.getManager().getRenderer().getKeyLayout().getWidth();
                        h = state.getManager().getRenderer().getKeyLayout().getHeight();
                    }

                    sprite.moveAllPoints(
                            textureWidth / 2.0F - w / 2.0F,
                            -textureHeight / 2.0F + h / 2.0F, 0);
                    sprite.position().set(w / 2, -h / 2, 0);
                }
                sprite.prepare(null);
                sprite.dispatchDraw();
            }
        };
        // Assigned after the callback is built; the callback reads sprite only when it runs.
        sprite = new ImageNode(0.0F, 0.0F);
        sprite.flipVerticalUV();
        sprite.texture(new Texture());
    }

    /**
     * Sets the alpha of each effect's content node in the key layer group, on the same 0–255 scale
     * as the sprite.
     */
    private void setLayerAlpha(float alpha){
        ArrayList<BaseEffect> effects = state.getManager().getKeyLayerGroup().getEffects();
        for (int i = 0; i < effects.size(); i++) {
            effects.get(i).getContent().alpha(alpha);
        }
    }
    public void fadeIn(){
        if (state.getManager().getKeyLayerGroup() != null) {
            // The sprite starts invisible at zero scale. The 600 ms tween brings it to full size
            // and alpha 255. On completion it posts to the engine thread to drop the view's
            // hardware layer, but only when a view is set.
            sprite.scale().set(0,0,0);
            sprite.alpha(0);


            Tween spriteTween = new Tween() {
                @Override
                public void onUpdate(float v) {

                }

                @Override
                public void onComplete() {
                    EngineThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setLayerType(View.LAYER_TYPE_NONE, null);
                            }
                        }
                    });
                }
            };
            spriteTween.setAlpha(255);
            spriteTween.setScaleX(1.0F);
            spriteTween.setScaleY(1.0F);
            spriteTween.setScaleZ(1.0F);
            spriteTween.setEasing(Easing.EASE_OUT_CUBIC);
            // Any tween still on the sprite from an earlier fadeIn is stopped before the new one
            // starts.
            TweenManager.stop(sprite);
            TweenManager.start(sprite,600, spriteTween);

            // Effects are hidden at once. The next tween waits 500 ms, then over 500 ms sets their
            // alpha to v * 255, e.g. 127.5 at v = 0.5.
            setLayerAlpha(0);

            Tween fadeTween = new Tween() {

                @Override
                public void onUpdate(float v) {
                    setLayerAlpha(v * 255);
                }
            };
            fadeTween.setDelay(500);
            TweenManager.start(new EmptyTarget(),500, fadeTween);

        }
    }
}
