/*
 * Checks the node pools' recycling rules: releasing or recycling a node runs its release hook, and
 * the next obtain hands back the same instance with some fields reset and others left alone.
 * Buffer pools are checked for choosing, among released nodes, the smallest capacity that fits a
 * request, and for making a new node when none fits. Because obtain and release are static, each
 * check obtains straight after its release.
 */
package com.cmcm.gl.engine.render.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Region;

import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.drawable.Runner;
import com.cmcm.gl.engine.node.RenderNode;
import com.cmcm.gl.engine.texture.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NodePoolsTest {
    /**
     * Counts release callbacks from both the DrawNode listener and the TextureNode action.
     */
    private int calls;

    @Test
    public void poolsTakeNodesBackWithTheirResetRules() {
        DrawNode draw = DrawNode.obtain();
        draw.drawable = new GLDrawable() {
            @Override
            public void draw(DrawNode node) {
            }

            @Override
            public void prepare(DrawNode node) {
            }
        };
        draw.hidden = true;
        draw.clipped = true;
        draw.alpha = 0.5f;
        draw.x = 3f;
        draw.releaseListener = () -> calls++;
        // Release runs the listener once, then resets drawable, listener, hidden, clipped and
        // alpha, the last to 0, while x stays 3.
        DrawNode.release(draw);
        assertEquals(1, calls);
        assertSame(draw, DrawNode.obtain());
        assertNull(draw.drawable);
        assertNull(draw.releaseListener);
        assertFalse(draw.hidden);
        assertFalse(draw.clipped);
        assertEquals(0f, draw.alpha, 0f);
        assertEquals(3f, draw.x, 0f);

        BoundsNode bounds = BoundsNode.obtain();
        bounds.shape = RenderNode.create("n", null);
        bounds.left = 7f;
        // Recycling clears shape but keeps left.
        bounds.recycle();
        assertSame(bounds, BoundsNode.obtain());
        assertNull(bounds.shape);
        assertEquals(7f, bounds.left, 0f);

        ClipNode clip = ClipNode.obtain();
        clip.mode = Region.Op.INTERSECT;
        clip.texture = new Texture();
        clip.active = false;
        clip.bounds2.set(1, 2, 3, 4);
        // Release clears mode and texture and sets active back to true, while bounds2 is kept.
        ClipNode.release(clip);
        assertSame(clip, ClipNode.obtain());
        assertNull(clip.mode);
        assertNull(clip.texture);
        assertTrue(clip.active);
        assertEquals(3f, clip.bounds2.right, 0f);

        TextureNode texture = TextureNode.obtain();
        texture.releaseAction = new Runner() {
            @Override
            public void execute() {
                calls++;
            }
        };
        // Recycling runs releaseAction, taking calls to 2, and then clears it.
        texture.recycle();
        assertEquals(2, calls);
        assertSame(texture, TextureNode.obtain());
        assertNull(texture.releaseAction);
    }

    @Test
    public void bufferPoolsHandOutTheSmallestNodeThatFits() {
        VertexBufferNode small = VertexBufferNode.obtain(1002);
        VertexBufferNode large = VertexBufferNode.obtain(1008);
        VertexBufferNode middle = VertexBufferNode.obtain(1004);
        // Released as large, small, middle, so returning middle for 1003 shows choice by fit
        // rather than by order.
        VertexBufferNode.release(large);
        VertexBufferNode.release(small);
        VertexBufferNode.release(middle);
        assertSame(middle, VertexBufferNode.obtain(1003));
        // No released node holds 1009, so a new one is made with exactly that capacity.
        assertEquals(1009, VertexBufferNode.obtain(1009).capacity);
        // Between small (1002) and large (1008), small fits 1001 more tightly; its vertex array
        // has 54 entries per unit of capacity.
        assertSame(small, VertexBufferNode.obtain(1001));
        assertEquals(1002 * 54, small.vertices.length);

        IndexBufferNode index = IndexBufferNode.obtain(1004);
        IndexBufferNode.release(index);
        // The released 1004 node is too small for 1005 but fits 1003.
        assertNotSame(index, IndexBufferNode.obtain(1005));
        assertSame(index, IndexBufferNode.obtain(1003));
    }
}
