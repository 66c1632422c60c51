/*
 * Covers RenderNode's display list life cycle and its 2D transform. record opens a 10 by 10
 * canvas, draws the given children and closes it, leaving the result as the node's current list,
 * and drawWithDefaults adopts that list as the previous one. Further checks cover trimming of
 * children a parent stops referencing, ordering by translation Z in a group that asks for it, and
 * how scale, pivot, translation and rotation reach the Matrix.
 */
package com.cmcm.gl.engine.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Matrix;

import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.HardwareCanvas;
import com.cmcm.gl.engine.render.node.BoundsNode;
import com.cmcm.gl.widget.GLFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderNodeTest {

    /**
     * Returns the pending list; it becomes the previous list only when the node is drawn.
     */
    private static DisplayList record(RenderNode node, RenderNode... children) {
        HardwareCanvas canvas = node.beginRecording(10, 10);
        for (RenderNode child : children) {
            canvas.drawRenderNode(child);
        }
        node.endRecording(canvas);
        return node.getCurrentList();
    }

    /**
     * Copies the node's 3x3 matrix into an array read with Matrix's MTRANS_X, MSCALE_X and similar
     * indices.
     */
    private static float[] values(RenderNode node) {
        Matrix matrix = new Matrix();
        node.getMatrix(matrix);
        float[] v = new float[9];
        matrix.getValues(v);
        return v;
    }

    @Test
    public void recordsAListAndAdoptsItAtTheNextDraw() {
        RenderNode node = RenderNode.create("node", null);
        RenderNode child = RenderNode.create("child", null);
        DisplayList first = record(node, child);
        assertEquals(1, first.size());
        // Recording again before a draw empties the superseded pending list, so first drops to
        // size 0 and there is still no previous list.
        DisplayList second = record(node, child, child);
        assertEquals(0, first.size());
        assertNull(node.getPreviousList());
        node.drawWithDefaults();
        assertSame(second, node.getPreviousList());
        assertNull(node.getCurrentList());
    }

    @Test
    public void trimsAChildNoParentListReferencesAnyMore() {
        RenderNode parent = RenderNode.create("parent", null);
        RenderNode child = RenderNode.create("child", null);
        record(child);
        record(parent, child);
        parent.drawWithDefaults();
        DisplayList pending = record(child);
        // The parent's new list no longer holds child, so drawing the parent drops child's
        // previous list, while child's newly recorded pending list stays.
        record(parent);
        parent.drawWithDefaults();
        assertNull(child.getPreviousList());
        assertSame(pending, child.getCurrentList());
    }

    @Test
    public void sortsAGroupsChildrenByTranslationZ() {
        GLFrameLayout group = new GLFrameLayout(RuntimeEnvironment.getApplication());
        // Turns on ordering of this group's children by translation Z.
        group.setRendererOrderStatus(true);
        RenderNode[] children = new RenderNode[3];
        // Recorded with z 5, 0 and 10; after the draw the list runs 0, 5, 10, which is children 1,
        // 0, 2, each wrapped in a BoundsNode whose shape is the child.
        float[] z = {5f, 0f, 10f};
        for (int i = 0; i < 3; i++) {
            children[i] = new GLView(RuntimeEnvironment.getApplication()).updateDisplayListIfDirty();
            children[i].setTranslationZ(z[i]);
        }
        RenderNode node = RenderNode.create("group", group);
        record(node, children);
        node.drawWithDefaults();
        DisplayList list = node.getPreviousList();
        assertSame(children[1], ((BoundsNode) list.get(0).node).shape);
        assertSame(children[0], ((BoundsNode) list.get(1).node).shape);
        assertSame(children[2], ((BoundsNode) list.get(2).node).shape);
    }

    @Test
    public void scalesAboutTheCentreUnlessAPivotIsSet() {
        RenderNode node = RenderNode.create("node", null);
        node.setBounds(0, 0, 100, 40);
        node.setScaleX(2f);
        // Scaling by 2 about x 50, the centre of a 100 wide node, gives 50 - 2 × 50 = -50; with
        // pivot 10 it is 10 - 2 × 10 = -10.
        assertEquals(-50f, values(node)[Matrix.MTRANS_X], 1e-4f);
        node.setPivotX(10f);
        assertEquals(-10f, values(node)[Matrix.MTRANS_X], 1e-4f);
    }

    @Test
    public void translationAndRotationSettersReachTheMatrix() {
        RenderNode node = RenderNode.create("node", null);
        node.setBounds(0, 0, 100, 40);
        node.setTranslationX(10f);
        float[] v = values(node);
        assertEquals(10f, v[Matrix.MTRANS_X], 1e-4f);
        assertEquals(1f, v[Matrix.MSCALE_Y], 1e-4f);
        node.setRotationZ(90f);
        // A 90 degree Z rotation leaves cos 90 = 0 in the x scale entry.
        assertEquals(0f, values(node)[Matrix.MSCALE_X], 1e-4f);
        node.setTranslationZ(3f);
        // Translation Z is read back through its getter rather than the 3x3 matrix.
        assertEquals(3f, node.getTranslationZ(), 0f);
    }
}
