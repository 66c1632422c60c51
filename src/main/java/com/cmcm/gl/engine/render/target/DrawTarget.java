/*
 * Each implementation casts the node to the type it expects, so an op must be paired with the
 * target for its node type. RENDER_NODE keeps one Matrix and one value array across all calls, so
 * draws through it must not overlap. Both work directly on GlState's matrix stack and its 0..255
 * alpha.
 */
package com.cmcm.gl.engine.render.target;

import android.graphics.Matrix;

import com.cmcm.gl.engine.math.MatrixUtils;
import com.cmcm.gl.engine.node.RenderProperties;
import com.cmcm.gl.engine.render.node.BoundsNode;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.engine.render.node.PoolableNode;
import com.cmcm.gl.engine.state.GlState;

/**
 * Draws one recorded op of a display list, given the properties of the node that owns the list.
 * Ops draw in GlState's current frame, y up from the top left of that node.
 */
public interface DrawTarget {

    /**
     * A BoundsNode op: the child node at its recorded left and top, under its own matrix and alpha.
     */
    DrawTarget RENDER_NODE = new DrawTarget() {
        private final Matrix matrix = new Matrix();
        private final float[] values = new float[16];

        @Override
        public void draw(int layer, PoolableNode node, RenderProperties properties) {
            BoundsNode bounds = (BoundsNode) node;
            GlState.push();
            // The recorded top is negated to fit the y-up frame, so a top of 40 moves the child 40
            // units down.
            GlState.translate(bounds.left, -bounds.top, 0f);
            bounds.shape.getMatrix(matrix);
            GlState.multiply(MatrixUtils.toArray(matrix, values));
            // Alpha multiplies down the tree: 255 times a child alpha of 0.5 gives 127.5 for
            // everything the child draws.
            GlState.alpha *= bounds.shape.getAlpha();
            bounds.shape.drawWithProperties(bounds.shape.getDisplayProps());
            // Pop undoes the translate, matrix and alpha, so the parent's later ops are
            // unaffected.
            GlState.pop();
        }
    };

    /**
     * A DrawNode op: its GLDrawable gets the current matrix, alpha (0..1) and the owner's size as
     * x and y, is prepared, then draws.
     */
    DrawTarget DRAWABLE = new DrawTarget() {
        @Override
        public void draw(int layer, PoolableNode node, RenderProperties properties) {
            DrawNode drawNode = (DrawNode) node;
            System.arraycopy(GlState.modelMatrix, 0, drawNode.matrix, 0, 16);
            // For example, GlState.alpha 127.5 gives 0.5.
            drawNode.alpha = GlState.alpha / 255f;
            drawNode.x = properties.bounds.width();
            drawNode.y = properties.bounds.height();
            drawNode.prepare(layer);
            drawNode.drawable.draw(drawNode);
        }
    };

    void draw(int layer, PoolableNode node, RenderProperties properties);
}
