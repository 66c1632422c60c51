/*
 * Task queue that turns each post into a delayed render request on the main thread.
 */
package com.cmcm.gl.engine.c3dengine;

import android.os.Handler;
import android.os.Looper;

import com.cmcm.gl.engine.GLEngine;

/**
 * The engine's task queue: posting a task wakes the engine's surface for a frame at the task's
 * due time, since the surface renders only when asked.
 */
public class SceneManager extends EngineThread {
    private final GLEngine engine;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SceneManager(GLEngine engine) {
        this.engine = engine;
    }

    @Override
    protected void requestFrame(long delayMillis) {
        // Uses the task's own delay, so the render request comes at the task's due time; even a
        // delay of 0 goes through the main looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                engine.getRenderSurface().requestRender();
            }
        }, delayMillis);
    }
}
