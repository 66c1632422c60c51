/*
 * Checks the framebuffer pool through a GLES20 shadow and the engine's FrameClock, whose frames
 * mark when buffers may pass to new entries or be trimmed. A TextureEntry borrows a pooled buffer
 * of its size and loses it when the buffer is reused or trimmed, so tests assert on getElement
 * being null. Other tests cover the bind stack, the fallback storage mode and the per-size shared
 * depth and stencil cache.
 */
package com.cmcm.gl.engine.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.renderer.FrameClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameBufferManagerTest.GlRecorder.class)
public class FrameBufferManagerTest {
    private FrameClock clock;

    /** Hands out distinct framebuffer ids, records framebuffer binds and answers once the error a test sets. */
    @Implements(GLES20.class)
    public static class GlRecorder extends ShadowGLES20 {
        /**
         * These are static, so ids keep counting and binds keep growing across tests; a test that
         * reads binds clears it first.
         */
        static int nextId;
        static final ArrayList<Integer> binds = new ArrayList<>();
        static int error;

        @Implementation
        protected static int glGetError() {
            int last = error;
            // Clears the error as GL does, so a set error is reported by exactly one call.
            error = GLES20.GL_NO_ERROR;
            return last;
        }

        @Implementation
        protected static void glGenFramebuffers(int n, int[] ids, int offset) {
            // Writes only the one id at offset, whatever n is.
            ids[offset] = ++nextId;
        }

        @Implementation
        protected static void glBindFramebuffer(int target, int id) {
            binds.add(id);
        }
    }

    @Before
    public void setUp() {
        // Each test starts from a fresh surface, a fixed memory budget and one frame already done.
        clock = GLEngine.getInstance(RuntimeEnvironment.getApplication(), false).getRenderer();
        clock.onSurfaceCreated(null, null);
        FrameBufferManager.maxMemory = 8388608;
        clock.onDrawFrame(null);
    }

    private int cacheCount() {
        String dump = FrameBufferManager.getBufferCache().dumpCache();
        // (?s) lets .* span the dump's lines and keeps the number after "cache: "; a dump without
        // that text makes parseInt throw.
        return Integer.parseInt(dump.replaceAll("(?s).*cache: (\\d+) .*", "$1"));
    }

    @Test
    public void reusesBuffersOfOneSizeOnlyAcrossFrames() {
        TextureEntry first = new TextureEntry(100, 100);
        FrameBufferElement firstBuffer = first.getElement();
        TextureEntry sameFrame = new TextureEntry(100, 100);
        // Within one frame, two entries of one size get separate buffers.
        assertNotSame(firstBuffer, sameFrame.getElement());
        clock.onDrawFrame(null);
        TextureEntry otherSize = new TextureEntry(50, 100);
        assertNotSame(firstBuffer, otherSize.getElement());
        TextureEntry nextFrame = new TextureEntry(100, 100);
        // After a frame boundary the same size takes over the first buffer and the first entry
        // loses it, while a different size does not get it.
        assertSame(firstBuffer, nextFrame.getElement());
        assertNull(first.getElement());
    }

    @Test
    public void bindStackPushesAndRebindsTheOneBelow() {
        FrameBufferElement a = FrameBufferManager.createBuffer(10, 10);
        FrameBufferElement b = FrameBufferManager.createBuffer(10, 10);
        GlRecorder.binds.clear();
        FrameBufferManager.clearBuffer(a);
        FrameBufferManager.clearBuffer(b);
        FrameBufferManager.popBuffer();
        FrameBufferManager.popBuffer();
        // Each clear binds its buffer; the first pop binds 0 and then rebinds a, and the last pop,
        // with nothing below, leaves 0.
        assertEquals(java.util.Arrays.asList(a.getFrameBufferId(), b.getFrameBufferId(), 0, a.getFrameBufferId(), 0),
                GlRecorder.binds);
    }

    @Test
    public void trimsOldestFirstDownToTheBudget() {
        TextureEntry oldest = new TextureEntry(100, 100);
        clock.onDrawFrame(null);
        TextureEntry older = new TextureEntry(100, 50);
        clock.onDrawFrame(null);
        TextureEntry newest = new TextureEntry(50, 50);
        // Shrinks the budget to fit just the 50x50 entry, so the next frame trims the two older
        // entries oldest first.
        FrameBufferManager.setMaxMemoryForSize(50, 50);
        clock.onDrawFrame(null);
        assertNull(oldest.getElement());
        assertNull(older.getElement());
        assertTrue(newest.getElement() != null);
    }

    /** A new GL context forgets the old buffers' memory: a lone entry within the budget stays. */
    @Test
    public void newContextCountsMemoryFromZero() {
        // Not kept in a variable; it only takes up memory in the old context.
        new TextureEntry(1200, 1000);
        clock.onSurfaceCreated(null, null);
        TextureEntry lone = new TextureEntry(1200, 1000);
        clock.onDrawFrame(null);
        assertTrue(lone.getElement() != null);
    }

    @Test
    public void releasesEntriesIdlePast15Seconds() {
        TextureEntry idle = new TextureEntry(20, 20);
        clock.onDrawFrame(null);
        clock.onDrawFrame(null);
        // Moves the fake clock just past 15 seconds, so only the entry created afterwards survives
        // the next frame.
        SystemClock.sleep(15001);
        TextureEntry fresh = new TextureEntry(30, 30);
        clock.onDrawFrame(null);
        assertNull(idle.getElement());
        assertTrue(fresh.getElement() != null);
    }

    /** A device without combined depth and stencil storage reports an error for it. */
    @Test
    public void fallsBackToSeparateStorageWhenGLReportsAnError() {
        GlRecorder.error = GLES20.GL_INVALID_ENUM;
        FrameBufferManager.createBuffer(64, 64);
        assertEquals(1, RenderBufferCache.bufferMode);
    }

    @Test
    public void sizesShareDepthAndStencilUntilTheLastUserGoes() {
        FrameBufferElement a = FrameBufferManager.createBuffer(64, 64);
        FrameBufferElement b = FrameBufferManager.createBuffer(64, 64);
        FrameBufferManager.createBuffer(32, 32);
        // One cache entry per size: the two 64x64 buffers share one and the 32x32 has its own,
        // which stays until its last buffer is removed.
        assertEquals(2, cacheCount());
        FrameBufferManager.removeBuffer(a);
        assertEquals(2, cacheCount());
        FrameBufferManager.removeBuffer(b);
        assertEquals(1, cacheCount());
    }
}
