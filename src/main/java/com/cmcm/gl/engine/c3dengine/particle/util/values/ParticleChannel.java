/*
 * Wraps a libGDX ScaledNumericValue and keeps the reference, so every call reads the value's
 * current settings. The same value is also passed to ParticleRange for the start range.
 */
package com.cmcm.gl.engine.c3dengine.particle.util.values;

import com.badlogic.gdx.graphics.g2d.ParticleEmitter.ScaledNumericValue;

/**
 * A start and an end value, each random within its range, and a curve over the lifetime from 0
 * to 1 that scales the range between them.
 */
public class ParticleChannel extends ParticleRange {

    private final ScaledNumericValue value;

    public ParticleChannel(ScaledNumericValue value) {
        super(value);
        this.value = value;
    }

    /**
     * A new random value between the high minimum and maximum on every call.
     */
    public float getEnd() {
        // Call this once per particle and keep the result, since each call draws a fresh number.
        return value.newHighValue();
    }

    /**
     * True when the end value is the range itself rather than the value reached at the end (the
     * editor's "relative").
     */
    public boolean isAbsolute() {
        return value.isRelative();
    }

    /**
     * The curve at time t from 0 to 1, interpolated between its points.
     */
    public float evaluate(float t) {
        return value.getScale(t);
    }
}
