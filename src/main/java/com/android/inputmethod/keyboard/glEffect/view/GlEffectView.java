/*
 * Hosts the GL effect layers in the view tree. setEffectManager must come first; until then every
 * draw and layout hook skips the manager. Android runs onDraw before dispatchDraw, which is why
 * the ripple layer lands under the children and the rest over them. The anonymous layers drawable
 * is handed to the recording canvas so that the manager's renderLayers runs in the GL draw pass.
 */
package com.android.inputmethod.keyboard.glEffect.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.android.inputmethod.keyboard.glEffect.GlEffectManager;
import com.android.inputmethod.theme.ThemeManager;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.view.GLES20RecordingCanvas;
import com.cmcm.gl.widget.GLRelativeLayout;

/**
 * The keyboard's effect view, around the keyboard: draws the effect manager's ripple layer behind
 * its children, and the key, renderer, extra, main and overlay layers over them. It is the theme's draw commander: an
 * effect flushes it to get the next frame.
 */
public class GlEffectView extends GLRelativeLayout {

    private GlEffectManager manager;

    private final GLDrawable layers = new GLDrawable() {
        @Override
        public void prepare(DrawNode node) {
        }

        @Override
        public void draw(DrawNode node) {
            // Runs when the recorded canvas replays this commander; manager is set by then, as the
            // commander is only recorded in dispatchDraw after its null check.
            manager.renderLayers(this, node);
        }
    };

    public GlEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Becomes the current theme's draw commander and prepares the manager's layers.
     */
    public void setEffectManager(GlEffectManager manager) {
        this.manager = manager;
        ThemeManager.getInstance().getCurrentTheme().setDrawCommander(this);
        // Prepared first so the frame that invalidate asks for draws ready layers.
        manager.prepare();
        invalidate();
    }

    public void flush() {
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (manager != null) {
            // The key layout takes the view's own size; for example, left 0 and right 1080 give
            // width 1080.
            manager.getRenderer().getKeyLayout().setSize(right - left, bottom - top);
            // The intro's drop needs the key groups, filled as the keyboard was measured, and this
            // size; a drop started before them moved nothing, so it starts again now.
            if (changed && manager.getEffectState().isRunning()) {
                manager.getEffectState().getDropAnimation().startDrop(manager.getEffectState());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (manager != null) {
            manager.drawRippleLayer(canvas);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (manager == null) {
            return;
        }
        manager.drawKeyLayers(canvas);
        manager.drawRenderer(canvas);
        manager.drawExtraLayer(canvas);
        // Only a recording canvas takes a draw commander; on any other canvas the commander layers
        // are not drawn.
        if (canvas instanceof GLES20RecordingCanvas) {
            ((GLES20RecordingCanvas) canvas).drawCommander(layers);
        }
    }
}
