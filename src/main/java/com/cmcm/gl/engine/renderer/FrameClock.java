/*
 * GLSurfaceView calls onSurfaceCreated, then onSurfaceChanged with the size, then onDrawFrame for
 * each frame, all on its render thread. The frame counter and time are static, so every instance
 * shares them and the static getters can read them from anywhere. Each frame runs the engine
 * tasks, then resets GlState and loads a camera for the surface size. It then clears all buffers,
 * draws the view tree and lets FrameBufferManager trim and release.
 */
package com.cmcm.gl.engine.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.buffer.FrameBufferManager;
import com.cmcm.gl.engine.c3dengine.math.GlMath;
import com.cmcm.gl.engine.state.GlState;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The surface's renderer and the engine's clock. Each frame counts up the frame number and time,
 * runs the posted engine tasks, then lays out and draws the view tree at the surface size and
 * trims the framebuffers.
 */
public class FrameClock implements GLSurfaceView.Renderer {
    /**
     * Id of the thread the surface was created on, the render thread.
     */
    public static long threadId = -1;
    /**
     * Counts onDrawFrame calls starting from 0, so the first frame is numbered 1.
     */
    private static int frame;
    private static long time;
    private final GLEngine engine;
    private int width;
    private int height;

    public FrameClock(Context context, GLEngine engine) {
        this.engine = engine;
        FrameBufferManager.init();
    }

    public static int getFrame() {
        return frame;
    }

    /**
     * Start of the current frame, in SystemClock.uptimeMillis.
     */
    public static long getTime() {
        return time;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A new GL context: buffers of the old one are forgotten.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        threadId = Thread.currentThread().getId();
        FrameBufferManager.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        GlMath.screenHeight = height;
        FrameBufferManager.setMaxMemoryForSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        frame++;
        // Read once per frame, so every caller of getTime during a frame gets the same value.
        time = SystemClock.uptimeMillis();
        engine.getScene().runTasks();
        GlState.reset();
        GlState.loadCamera(width, height);
        // Depth and stencil are cleared along with color, so nothing from the last frame's depth
        // or masks carries over.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        engine.getViewRoot().doFrame(width, height);
        FrameBufferManager.trimMemory();
        FrameBufferManager.releaseIdle();
    }

    /**
     * Forgets the surface size until the surface changes again.
     */
    public void reset() {
        // Until onSurfaceChanged runs again, frames use a 0 by 0 size for the camera and layout.
        width = 0;
        height = 0;
    }
}
