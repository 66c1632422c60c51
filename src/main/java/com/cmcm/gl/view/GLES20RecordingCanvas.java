/*
 * Turns one recording pass into a DisplayList of PendingDraw ops. setViewport gives the size and
 * onPreDraw opens a list of that size. drawRenderNode and drawCommander each append one op,
 * pairing a pooled node with the draw target that will run it. finishRecording hands the list off.
 * Draw calls belong between onPreDraw and finishRecording, since outside them there is no list to
 * add to.
 */
package com.cmcm.gl.view;

import android.graphics.Rect;

import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.node.DisplayList;
import com.cmcm.gl.engine.node.RenderNode;
import com.cmcm.gl.engine.render.node.BoundsNode;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.engine.render.node.PoolableNode;
import com.cmcm.gl.engine.render.target.DrawTarget;
import com.cmcm.gl.engine.render.task.PendingDraw;

/**
 * Stand-in for the recording canvas of a GL-drawn view system: an android.graphics.Canvas that
 * records child render nodes and GL draw commanders into a DisplayList between onPreDraw and
 * finishRecording. Plain Canvas drawing on it is not recorded.
 */
public class GLES20RecordingCanvas extends HardwareCanvas {
    /**
     * Null outside a recording; set by onPreDraw and cleared by finishRecording and recycle.
     */
    private DisplayList displayList;
    private int width;
    private int height;

    private GLES20RecordingCanvas() {
    }

    /**
     * A new canvas for the node that begins recording. Canvases are not pooled: a Canvas holds
     * native state that must not outlive its owner's recording.
     */
    public static GLES20RecordingCanvas obtain(RenderNode node) {
        return new GLES20RecordingCanvas();
    }

    /** Ends the canvas's use; it keeps no list. */
    public void recycle() {
        displayList = null;
    }

    /**
     * Must be called before onPreDraw, which reads these for the list size.
     */
    public void setViewport(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Starts an empty list of the viewport size; the dirty rectangle is not used. */
    public void onPreDraw(Rect dirty) {
        displayList = DisplayList.obtain(width, height);
    }

    public void onPostDraw() {
    }

    /** Hands the recorded list over; the canvas keeps no reference to it. */
    public DisplayList finishRecording() {
        DisplayList list = displayList;
        displayList = null;
        return list;
    }

    /** Records the child node with its bounds, drawn by the render-node target. */
    @Override
    public void drawRenderNode(RenderNode renderNode) {
        // The bounds are copied at record time, so a later change to the child's bounds shows only
        // once this list is recorded again.
        BoundsNode bounds = BoundsNode.obtain();
        bounds.shape = renderNode;
        bounds.left = renderNode.getLeft();
        bounds.top = renderNode.getTop();
        bounds.right = renderNode.getRight();
        bounds.bottom = renderNode.getBottom();
        record(bounds, DrawTarget.RENDER_NODE);
    }

    /** Records a GL draw commander, whose prepare and draw run when the list is drawn. */
    public void drawCommander(GLDrawable commander) {
        DrawNode drawNode = DrawNode.obtain();
        drawNode.drawable = commander;
        record(drawNode, DrawTarget.DRAWABLE);
    }

    private void record(PoolableNode poolableNode, DrawTarget target) {
        // The op and the node each come from their pool, one pair per recorded call.
        PendingDraw op = PendingDraw.obtain();
        op.node = poolableNode;
        op.target = target;
        displayList.add(op);
    }
}
