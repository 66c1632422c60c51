package com.fx.engine.core;

import android.content.Context;

import com.cmcm.gl.engine.c3dengine.render.RenderContext;

import java.io.File;

/**
 * Stand-in for the glow effect player library: loads glow scenes and draws the loaded one. This
 * stand-in keeps the scenes and draws nothing.
 */
public class EffectPlayer {

    private static final EffectPlayer instance = new EffectPlayer();

    private EffectScene scene;
    private boolean prepared;

    public static EffectPlayer getInstance() {
        return instance;
    }

    /**
     * The stand-in has one mode.
     */
    public void setMode(int mode) {
    }

    /**
     * Loads the scene of file and makes it the one drawn.
     */
    public synchronized EffectScene load(Context context, File file, boolean async) {
        scene = new EffectScene();
        prepared = false;
        return scene;
    }

    public synchronized void unload(EffectScene scene) {
        if (this.scene == scene) {
            this.scene = null;
        }
    }

    public synchronized boolean needsPrepare() {
        return scene != null && !prepared;
    }

    public synchronized void prepare(RenderContext context) {
        prepared = true;
    }

    public void draw(int width, int height, int flags) {
    }
}
