/*
 * A plain mutable u, v pair, set in one call.
 */
package com.cmcm.gl.engine.geometry;

/**
 * A texture coordinate.
 */
public class UvPoint {
    public float u;
    public float v;

    public void set(float u, float v) {
        this.u = u;
        this.v = v;
    }
}
