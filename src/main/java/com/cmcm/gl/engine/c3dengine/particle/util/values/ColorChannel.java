/*
 * Wraps a libGDX gradient and passes each evaluate call through to it, so the colours come from
 * the gradient the file defined.
 */
package com.cmcm.gl.engine.c3dengine.particle.util.values;

import com.badlogic.gdx.graphics.g2d.ParticleEmitter.GradientColorValue;

/**
 * A colour gradient over the lifetime.
 */
public class ColorChannel {

    private final GradientColorValue value;

    public ColorChannel(GradientColorValue value) {
        this.value = value;
    }

    /**
     * Red, green and blue from 0 to 1 at time t from 0 to 1. The array is reused by every call.
     */
    public float[] evaluate(float t) {
        // Copy the three values before the next call if they need to be kept.
        return value.getColor(t);
    }
}
