package com.cmcm.gl.engine.c3dengine.tween;

/**
 * A target with nothing to animate, for a tween that only reports its steps.
 */
public class EmptyTarget extends TweenTarget {
}
