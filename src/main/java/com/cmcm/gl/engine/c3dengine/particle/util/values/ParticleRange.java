/*
 * Wraps a libGDX RangedNumericValue from a particle emitter, exposing whether it is active and a
 * fresh random draw from its low range each time getStart is called.
 */
package com.cmcm.gl.engine.c3dengine.particle.util.values;

import com.badlogic.gdx.graphics.g2d.ParticleEmitter.RangedNumericValue;

/**
 * A value drawn at random between a low minimum and maximum, read from a particle-editor file.
 */
public class ParticleRange {

    public boolean enabled;
    private final RangedNumericValue value;

    public ParticleRange(RangedNumericValue value) {
        this.value = value;
        // Read once here, so later changes to the wrapped value's active flag are not seen, while
        // the public field can still be overwritten directly.
        enabled = value.isActive();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A new random value between the low minimum and maximum on every call.
     */
    public float getStart() {
        return value.newLowValue();
    }
}
