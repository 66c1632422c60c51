/*
 * The names match libGDX's sprite modes, which ParticleParser maps by name.
 */
package com.cmcm.gl.engine.c3dengine.particle.util.values;

/**
 * How a particle picks its frame: the first frame, a random one, or one after another over its
 * lifetime.
 */
public enum EmissionMode {
    single, random, animated
}
