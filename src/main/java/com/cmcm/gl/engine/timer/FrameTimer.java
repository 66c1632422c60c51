package com.cmcm.gl.engine.timer;

/**
 * The engine's frame timer; the engine only creates it.
 */
public class FrameTimer {
}
