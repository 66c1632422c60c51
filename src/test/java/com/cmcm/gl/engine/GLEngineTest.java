/*
 * Drives engine frames by hand, calling the FrameClock's surface callbacks directly with null GL
 * arguments; a frame is expected to run posted engine-thread tasks before it draws the view tree.
 * A logging drawable turns each draw node's matrix into surface pixels. That lets the test check
 * layout margins, a later alpha change, and that nothing is drawn once the content is removed.
 */
package com.cmcm.gl.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Canvas;

import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.engine.renderer.FrameClock;
import com.cmcm.gl.view.GLES20RecordingCanvas;
import com.cmcm.gl.view.GLView;
import com.cmcm.gl.widget.GLFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GLEngineTest {
    /**
     * Each entry holds node.x, node.y, the pixel x and y of the node's origin, and its alpha.
     */
    private final ArrayList<float[]> draws = new ArrayList<>();
    private final ArrayList<String> order = new ArrayList<>();

    /** Draws a GLDrawable that logs the size and place it is drawn at. */
    private class DrawingView extends GLView {
        private final GLDrawable drawable = new GLDrawable() {
            @Override
            public void draw(DrawNode node) {
                order.add("draw");
                float[] origin = new float[4];
                // Maps the node's local origin into clip space through its matrix.
                android.opengl.Matrix.multiplyMV(origin, 0, node.matrix, 0, new float[]{0, 0, 0, 1}, 0);
                // Clip x from -1 to 1 maps to 0 to 200 pixels; for example -0.7 gives 30.
                float pixelX = (origin[0] / origin[3] + 1) / 2 * 200;
                // y is flipped because clip y points up and pixel y points down; 0.8 gives 10 on
                // the 100-pixel-high surface.
                float pixelY = (1 - origin[1] / origin[3]) / 2 * 100;
                draws.add(new float[]{node.x, node.y, pixelX, pixelY, node.alpha});
            }

            @Override
            public void prepare(DrawNode node) {
            }
        };

        DrawingView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            ((GLES20RecordingCanvas) canvas).drawCommander(drawable);
        }
    }

    @Test
    public void aFrameRunsTasksThenLaysOutAndDrawsTheTree() {
        Context context = RuntimeEnvironment.getApplication();
        GLEngine engine = GLEngine.getInstance(context, false);
        assertSame(engine, GLEngine.getInstance(context, false));
        // For false the engine is a singleton, while asking with true gives null.
        assertNull(GLEngine.getInstance(context, true));

        GLFrameLayout content = new GLFrameLayout(context);
        DrawingView view = new DrawingView(context);
        GLFrameLayout.LayoutParams params = new GLFrameLayout.LayoutParams(50, 20);
        params.leftMargin = 30;
        params.topMargin = 10;
        content.addView(view, params);
        engine.setContentView(content);
        EngineThread.getInstance().post(() -> order.add("task"));

        FrameClock clock = engine.getRenderer();
        clock.onSurfaceCreated(null, null);
        clock.onSurfaceChanged(null, 200, 100);
        clock.onDrawFrame(null);
        assertEquals("[task, draw]", order.toString());
        assertEquals(200, content.getParent().getWidth());
        float[] drawn = draws.get(0);
        assertEquals(50f, drawn[0], 0f);
        assertEquals(20f, drawn[1], 0f);
        // The left and top margins of 30 and 10 show up as the pixel origin.
        assertEquals(30f, drawn[2], 1e-3f);
        assertEquals(10f, drawn[3], 1e-3f);

        // Sets alpha on the view's display-list node; invalidate makes the next frame draw it
        // again.
        view.updateDisplayListIfDirty().setAlpha(0.5f);
        view.invalidate();
        clock.onDrawFrame(null);
        assertEquals(0.5f, draws.get(1)[4], 1e-6f);

        engine.removeContentView(content);
        clock.onDrawFrame(null);
        // Removing the content means the third frame adds no draw.
        assertEquals(2, draws.size());
        assertNull(content.getParent());
    }
}
