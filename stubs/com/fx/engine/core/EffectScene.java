package com.fx.engine.core;

/**
 * Stand-in for the glow effect player library's loaded scene.
 */
public class EffectScene {

    private boolean released;

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
