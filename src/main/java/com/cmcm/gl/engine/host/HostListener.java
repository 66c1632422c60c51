package com.cmcm.gl.engine.host;

/**
 * Implemented by the component that hosts the engine.
 */
public interface HostListener {
}
