/*
 * Composite effect that builds child effects from config.children through EffectFactory. It
 * forwards events, frame preparation, rendering and show/hide to them in list order. Its own
 * content is a SceneNode whose z rotation eases toward targetRotation each frame. render draws
 * that node at the centre of the draw area and then lets each child render inside the same saved
 * GL state.
 */
package com.android.inputmethod.keyboard.glEffect.effect.impl;

import android.view.MotionEvent;

import com.android.inputmethod.keyboard.glEffect.effect.BaseEffect;
import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;
import com.android.inputmethod.keyboard.glEffect.effect.EffectFactory;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.c3dengine.node.SceneNode;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.engine.state.GlState;

import java.util.ArrayList;

public class EffectGroup extends BaseEffect {

    private float viewWidth;
    private float viewHeight;
    private ArrayList<BaseEffect> children;
    /**
     * Not assigned anywhere in this class, so it stays 0 and the z rotation eases back toward 0.
     */
    private float targetRotation;

    public EffectGroup(EffectLayer effectLayer, EffectConfig effectConfig) {
        super(effectLayer, effectConfig);

        setContent(new SceneNode());
        children = new ArrayList<>();

        for (int i = 0; i < effectConfig.children.size(); i++)
            addChildFromConfig(effectConfig.children.get(i));
    }

    @Override
    public void dispatchMotionEvent(MotionEvent motionEvent, boolean hasMoved) {
        // The group handles the event itself first; then each child gets the same event and the
        // same hasMoved flag.
        super.dispatchMotionEvent(motionEvent, hasMoved);

        for (int i = 0; i < children.size(); i++) {
            children.get(i).dispatchMotionEvent(motionEvent, hasMoved);
        }
    }

    public void addChildFromConfig(EffectConfig config) {
        // addChild drops a null result, so the children list holds no null entries.
        BaseEffect baseEffect = EffectFactory.createEffect(getHost(), getHost().getTheme(), config);
        addChild(baseEffect);
    }

    public void addChild(BaseEffect baseEffect) {
        if (baseEffect != null)
            children.add(baseEffect);
    }

    @Override
    public void prepareFrame(GLDrawable glDrawable, DrawNode drawNode) {
        // drawNode.x and drawNode.y serve as the width and height of the draw area.
        viewWidth = drawNode.x;
        viewHeight = drawNode.y;

        // Each frame moves 30% of the remaining gap: easing from 0 toward 90 gives 27, then 45.9,
        // then about 59.1.
        getContent().rotation().z += (targetRotation - getContent().rotation().z) * 0.3f;
        super.prepareFrame(glDrawable, drawNode);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).prepareFrame(glDrawable, drawNode);
        }
    }

    @Override
    public void render() {
        GlState.push();
        // Shifts to the centre for the group's own node and back before the children, so they
        // render in the unshifted frame; push and pop restore the state afterwards.
        GlState.translate(this.viewWidth / 2.0f, -this.viewHeight / 2.0f, 0.0f);
        getContent().draw();
        GlState.translate(-this.viewWidth / 2.0f, this.viewHeight / 2.0f, 0.0f);

        GlState.color(getContent().alpha(), getContent().getDefaultColor());

        for (int i = 0; i < children.size(); i++) {
            children.get(i).render();
        }
        GlState.pop();
    }

    @Override
    public void onShow() {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).onShow();
        }
    }

    @Override
    public void onHide() {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).onHide();
        }
    }
}
