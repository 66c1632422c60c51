package com.android.inputmethod.keyboard.glEffect;

import com.android.inputmethod.keyboard.glEffect.animation.FadeAnimation;
import com.android.inputmethod.keyboard.glEffect.animation.KeyDropAnimation;
import com.android.inputmethod.keyboard.glEffect.task.EffectCallback;
import com.cmcm.gl.engine.c3dengine.EngineThread;

/**
 * Tracks whether the effect is running and drives the load and unload tasks; it is their callback.
 */
public class EffectState implements EffectCallback {

    private GlEffectManager manager;
    private FadeAnimation loadTask;
    private KeyDropAnimation unloadTask;

    private boolean ready = false;
    private boolean running = false;
    private EffectCallback listener;

    public EffectState(GlEffectManager manager) {
        this.manager = manager;
        this.loadTask = new FadeAnimation(this);
        this.unloadTask = new KeyDropAnimation(this);
    }

    public FadeAnimation getLoadTask() {
        return loadTask;
    }

    public KeyDropAnimation getUnloadTask() {
        return unloadTask;
    }

    public GlEffectManager getManager() {
        return manager;
    }

    /**
     * Flags are set before the tasks start, so isRunning() is already true while the fade-in runs
     * and isReady() is false.
     */
    public void start() {
        ready = false;
        running = true;

        getLoadTask().fadeIn();
        getUnloadTask().startDrop(this);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * running is cleared on the calling thread right away; the listener is notified later on the
     * GL thread and skipped if null.
     */
    @Override
    public void onRelease() {
        running = false;

        EngineThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRelease();
                }
            }
        });
    }
}
