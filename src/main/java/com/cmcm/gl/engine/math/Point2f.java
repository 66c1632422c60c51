/*
 * Every mutator writes in place through set(float, float, float). Only copy creates a new
 * instance, and add and sub change this point instead of returning a result.
 */
package com.cmcm.gl.engine.math;

/**
 * A mutable point or vector of three floats; despite the name it carries z as well.
 */
public class Point2f {
    public float x;
    public float y;
    public float z;

    /**
     * All components start at 0.
     */
    public Point2f() {
    }

    public Point2f(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Point2f other) {
        set(other.x, other.y, other.z);
    }

    public void setZero() {
        set(0f, 0f, 0f);
    }

    public void add(Point2f other) {
        set(x + other.x, y + other.y, z + other.z);
    }

    public void sub(Point2f other) {
        set(x - other.x, y - other.y, z - other.z);
    }

    public Point2f copy() {
        return new Point2f(x, y, z);
    }
}
