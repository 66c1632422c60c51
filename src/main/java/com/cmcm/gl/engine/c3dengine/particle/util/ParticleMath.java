/*
 * Static helpers that share one unseeded Random, so every caller draws from the same sequence.
 */
package com.cmcm.gl.engine.c3dengine.particle.util;

import java.util.Random;

/**
 * Random numbers and trigonometry in degrees for the particle spawners.
 */
public class ParticleMath {

    private static final Random random = new Random();

    /**
     * A random value from 0 (inclusive) to max (exclusive).
     */
    public static float random(float max) {
        // random(10) gives a value in [0, 10); a negative max gives a value in (max, 0].
        return random.nextFloat() * max;
    }

    /**
     * The degrees are converted first, so cos(60) is 0.5 up to float rounding.
     */
    public static float cos(float degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }

    public static float sin(float degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }
}
