/*
 * Loads a glow effect scene on a background thread and draws it through the shared EffectPlayer,
 * centred on this node. The load stores its scene under the object's lock, and release hands that
 * scene to the engine thread, which releases and unloads it after a delay. The volatile released
 * flag covers a release that comes before the load has finished: once the scene is stored, the
 * load calls release again. Each draw projects the node's origin through the current model matrix
 * to set a vertical viewport offset for the effect.
 */
package com.android.inputmethod.keyboard.glEffect.background;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.android.inputmethod.theme.ThemeManager;
import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.node.SceneNode;
import com.cmcm.gl.engine.c3dengine.render.RenderContext;
import com.cmcm.gl.engine.math.MatrixUtils;
import com.cmcm.gl.engine.state.GlState;
import com.cmcm.support.app.AppGlobals;
import com.fx.engine.core.EffectPlayer;
import com.fx.engine.core.EffectScene;
import com.fx.engine.core.util.EffectFiles;
import com.fx.engine.core.util.ViewportOffset;

import java.io.File;

public class BackgroundGlowEffect extends SceneNode {
    
    /**
     * Width and height come from setSize and are used both for the centring translation and as the
     * draw size.
     */
    private int width;
    private int height;
    /**
     * Pixel shift added to the projected offset on each draw.
     */
    private float yOffset;
    
    /**
     * Guarded by this object's lock; null before the load stores a scene and after release.
     */
    private EffectScene glowScene;

    // Written on the render thread and read by the background load.
    private volatile boolean released = false;

    /**
     * Node origin in homogeneous coordinates; w = 1 so the model matrix's translation applies.
     */
    private final float[] localPosition = { 0f, 0f, 0f, 1 };
    private float[] worldPosition = { 0f, 0f, 0f, 1 };

    /**
     * Reused buffer for x, y, width, height; only the height at index 3 is read.
     */
    private int[] viewport = new int[4];
    
    public BackgroundGlowEffect(Context context) {
        init(context);
    }

    private void init(Context context) {
        loadScene(context);
    }
    
    @Override
    public void dispatchDraw() {
        // Push so the centring translate below affects only this draw; the matching pop is at the
        // end.
        GlState.push();
        // Project before translating, so worldPosition is the node's own origin rather than its
        // centre.
        Matrix.multiplyMV(worldPosition, 0, GlState.modelMatrix, 0, localPosition, 0);
        // Moves to the node centre, for example (540, -300) for a 1080 by 600 node.
        MatrixUtils.translate(GlState.modelMatrix, width / 2.0f, -height / 2.0f, 0.0f);
        
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        
        // Projected node height in viewport pixels, relative to the viewport centre.
        ViewportOffset.setOffsetY(-(viewport[3] / 2) + (worldPosition[1] / worldPosition[3]) * (viewport[3] / 2) + yOffset);
        EffectPlayer.getInstance().draw(width, height, 0);
        GlState.pop();
    }

    
    @Override
    public void prepare(RenderContext context) {
        // Prepares only when the player reports it is needed.
        if (EffectPlayer.getInstance().needsPrepare()) {
            EffectPlayer.getInstance().prepare(null);
        }
    }
    
    /**
     * Synchronized with the load storing its scene, so the scene is released exactly once.
     */
    public synchronized void release() {
        released = true;
        if (glowScene != null) {
            // Captured in a final local because the field is cleared below, before the posted task
            // runs.
            final EffectScene oldScene = glowScene;
            Runnable r = new Runnable() {
                
                @Override
                public void run() {
                    oldScene.release();
                    EffectPlayer.getInstance().unload(oldScene);
                }
            };
            // Release and unload run 300 ms later on the engine thread.
            EngineThread.getInstance().postDelayed(r, 300);
            
            glowScene = null;
        }
    }
    
    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }
    
    public void loadScene(final Context context) {
        AppGlobals.getInstance().runInBackground(new Runnable() {
            
            @Override
            public void run() {
                // With a null context nothing is loaded and no callback fires.
                if (context != null) {
                    EffectPlayer.getInstance().setMode(1);
                    File file = EffectFiles.resolve(AppGlobals.getInstance().getContext().getFilesDir(), context);
                    EffectScene scene = EffectPlayer.getInstance().load(context, file, false);
                    // Same lock as release, so a concurrent release either sees this scene or sets
                    // the flag checked below.
                    synchronized (BackgroundGlowEffect.this) {
                        glowScene = scene;
                    }
                    
                    // Exceptions from the theme callback are swallowed, so the released check
                    // still runs.
                    try {
                        if (scene != null) {
                            ThemeManager.getInstance().getCurrentTheme().getEffectCallback().onEffectLoaded();
                        } else {
                            ThemeManager.getInstance().getCurrentTheme().getEffectCallback().onEffectLoadFailed();
                        }
                    } catch (Exception e) {}
                    // If release ran during the load, it found no scene; calling it again disposes
                    // the scene just stored.
                    if (released) {
                        release();
                    }
                }
            }
        });
    }
}
