/*
 * Static plane geometry helpers that hold no state.
 */
package com.cmcm.gl.engine.c3dengine.math;

/**
 * Plane vector helpers.
 */
public class Vectors {

    /**
     * The distance between (x1, y1) and (x2, y2).
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        // Math.hypot avoids overflow in the squares; (0, 0) to (3, 4) gives 5.
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }
}
