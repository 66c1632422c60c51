/*
 * Keeps the current theme's effect view redrawing. start posts a frame task to the engine thread,
 * and that task flushes the theme's draw commander and posts itself again while running is set.
 * stop only clears the flag, so the loop ends at the next frame task. start while already running
 * posts nothing.
 */
package com.android.inputmethod.keyboard.glEffect;

import com.android.inputmethod.keyboard.glEffect.view.GlEffectView;
import com.android.inputmethod.theme.ThemeAssets;
import com.android.inputmethod.theme.ThemeManager;
import com.cmcm.gl.engine.c3dengine.EngineThread;

/**
 * Asks the effect view for the next frame on every engine frame, from start until stop.
 */
public class EffectAnimator {

    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The theme is read on every frame, so a theme change shows on the next frame, and a
            // missing theme or view just skips the flush.
            ThemeAssets theme = ThemeManager.getInstance().getCurrentTheme();
            GlEffectView view = theme == null ? null : theme.getDrawCommander();
            if (view != null) {
                view.flush();
            }
            EngineThread.getInstance().post(this);
        }
    };

    public EffectAnimator(GlEffectManager manager) {
    }

    public void start() {
        if (!running) {
            running = true;
            EngineThread.getInstance().post(frame);
        }
    }

    public void stop() {
        running = false;
    }
}
