/*
 * A node that stands in for whichever drawable was set last: prepare and dispatchDraw pass through
 * to it, and width and height read its size. setDrawable notifies listeners in the order they were
 * added and passes the registry itself, not the new drawable, so listeners read the size through
 * the registry.
 */
package com.android.inputmethod.keyboard.glEffect.effect.drawable;

import com.android.inputmethod.keyboard.glEffect.EffectTarget;
import com.android.inputmethod.keyboard.glEffect.effect.sprite.EffectSprite;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.c3dengine.render.RenderContext;
import com.cmcm.gl.engine.shader.base.Shader;

import java.util.ArrayList;

/**
 * The key scene's current drawable, drawn in its place with the registry's shader. Each listener
 * added to it is handed the registry each time the drawable changes.
 */
public class DrawableRegistry extends Node implements EffectTarget {

    public interface DrawableListener {
        void onDrawableChanged(Node currentNode);
    }

    private final ArrayList<DrawableListener> listeners = new ArrayList<DrawableListener>();
    private Node drawable;

    public void addListener(DrawableListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setDrawable(Node drawable) {
        this.drawable = drawable;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDrawableChanged(this);
        }
    }

    public float width() {
        // Only ImageNode and EffectSprite report a size; any other drawable, or none, gives 0.
        return drawable instanceof ImageNode ? ((ImageNode) drawable).width()
                : drawable instanceof EffectSprite ? ((EffectSprite) drawable).getWidth() : 0;
    }

    public float height() {
        return drawable instanceof ImageNode ? ((ImageNode) drawable).height()
                : drawable instanceof EffectSprite ? ((EffectSprite) drawable).getHeight() : 0;
    }

    @Override
    public void prepare(RenderContext context) {
        if (drawable != null) {
            drawable.prepare(context);
        }
    }

    @Override
    public void dispatchDraw() {
        if (drawable != null) {
            // The registry's shader is lent to the drawable for this one draw, and the drawable's
            // own shader is put back afterwards, so it keeps that shader when drawn elsewhere.
            Shader own = drawable.getCustomShader();
            drawable.setCustomShader(getCustomShader());
            drawable.dispatchDraw();
            drawable.setCustomShader(own);
        }
    }
}
