/*
 * Tween passes the clamped elapsed fraction of each step to ease, and uses the fraction unchanged
 * when no easing is set.
 */
package com.cmcm.gl.engine.c3dengine.tween;

/**
 * An easing curve: maps the elapsed fraction of a tween, 0 to 1, to its progress.
 */
public abstract class Easing {

    /**
     * Decelerates to the end (cubic ease-out): 0.5 gives 0.875.
     */
    public static final Easing EASE_OUT_CUBIC = new Easing() {
        @Override
        public float ease(float t) {
            float rest = 1.0f - t;
            // Cubing the remaining fraction sends 0 to 0 and 1 to exactly 1.
            return 1.0f - rest * rest * rest;
        }
    };

    public abstract float ease(float t);
}
