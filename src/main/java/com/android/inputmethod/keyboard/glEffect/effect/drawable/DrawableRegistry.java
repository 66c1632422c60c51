package com.android.inputmethod.keyboard.glEffect.effect.drawable;

import com.android.inputmethod.keyboard.glEffect.EffectTarget;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.c3dengine.render.RenderContext;

/**
 * The key scene's current drawable, drawn in its place. Its listener is told each time it
 * changes.
 */
public class DrawableRegistry extends Node implements EffectTarget {

    public interface DrawableListener {
        void onDrawableChanged(Node currentNode);
    }

    private DrawableListener listener;
    private Node drawable;

    public void setListener(DrawableListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDrawable(Node drawable) {
        this.drawable = drawable;
        if (listener != null) {
            listener.onDrawableChanged(drawable);
        }
    }

    public float width() {
        return drawable instanceof ImageNode ? ((ImageNode) drawable).width() : 0;
    }

    public float height() {
        return drawable instanceof ImageNode ? ((ImageNode) drawable).height() : 0;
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
            drawable.dispatchDraw();
        }
    }
}
