package com.cmcm.gl.engine.c3dengine.j.b;

/**
 * A target with nothing to animate, for a tween that only reports its steps.
 */
public class b extends a {
}
