/*
 * Declares the Canvas contract through which a view's recording draws another view by its render
 * node rather than by replaying that view's drawing.
 */
package com.cmcm.gl.view;

import android.graphics.Canvas;

import com.cmcm.gl.engine.node.RenderNode;

/**
 * Stand-in for the hardware canvas of a GL-drawn view system: a Canvas that a view's render node
 * records into, where a child view is drawn as its render node.
 */
public abstract class HardwareCanvas extends Canvas {

    public abstract void drawRenderNode(RenderNode renderNode);
}
