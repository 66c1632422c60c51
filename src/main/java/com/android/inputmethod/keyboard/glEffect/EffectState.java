/*
 * Owns the fade-in and key-drop animations and passes itself to both as their callback. start
 * clears ready, marks the effect running and launches both animations. onRelease clears running at
 * once and posts the listener notification to the engine thread.
 */
package com.android.inputmethod.keyboard.glEffect;

import com.android.inputmethod.keyboard.glEffect.animation.FadeAnimation;
import com.android.inputmethod.keyboard.glEffect.animation.KeyDropAnimation;
import com.android.inputmethod.keyboard.glEffect.task.EffectCallback;
import com.cmcm.gl.engine.c3dengine.EngineThread;

/**
 * Tracks whether the effect is running and drives the fade and the key drop; it is their callback.
 */
public class EffectState implements EffectCallback {

    private GlEffectManager manager;
    private FadeAnimation fadeAnimation;
    private KeyDropAnimation dropAnimation;

    private boolean ready = false;
    private boolean running = false;
    private EffectCallback listener;

    public EffectState(GlEffectManager manager) {
        this.manager = manager;
        this.fadeAnimation = new FadeAnimation(this);
        this.dropAnimation = new KeyDropAnimation(this);
    }

    public FadeAnimation getFadeAnimation() {
        return fadeAnimation;
    }

    public KeyDropAnimation getDropAnimation() {
        return dropAnimation;
    }

    public GlEffectManager getManager() {
        return manager;
    }

    /**
     * Fade starts before the drop; both run with this object as their callback.
     */
    public void start() {
        ready = false;
        running = true;

        getFadeAnimation().fadeIn();
        getDropAnimation().startDrop(this);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onRelease() {
        // running is cleared on the calling thread right away. The listener call is posted, so it
        // runs later on the engine thread, and only if a listener is set.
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
