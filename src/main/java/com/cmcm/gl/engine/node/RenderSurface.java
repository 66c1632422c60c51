/*
 * Sets up a GLES 2 GLSurfaceView and forwards every touch to the engine's view root, returning its
 * answer as the handled flag. resume, pause and stop wrap GLSurfaceView's onResume and onPause.
 */
package com.cmcm.gl.engine.node;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.cmcm.gl.engine.GLEngine;

/**
 * The engine's GLES 2 surface; a translucent one has an alpha channel and shows what is behind it.
 */
public class RenderSurface extends GLSurfaceView {
    private final GLEngine engine;

    public RenderSurface(Context context, GLEngine engine, boolean translucent) {
        super(context);
        this.engine = engine;
        // GLSurfaceView requires this before a renderer is attached.
        setEGLContextClientVersion(2);
        if (translucent) {
            // 8-bit RGBA, a 16-bit depth buffer and no stencil buffer.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    /**
     * Touches go to the GL view tree.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return engine.getViewRoot().dispatchTouchEvent(event);
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    /**
     * Stops rendering as pause does; the surface stays for a restart.
     */
    public void stop() {
        onPause();
    }
}
