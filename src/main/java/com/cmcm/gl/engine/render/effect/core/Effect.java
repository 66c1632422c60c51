package com.cmcm.gl.engine.render.effect.core;

/**
 * An effect applied when a render node is drawn.
 */
public interface Effect {
}
