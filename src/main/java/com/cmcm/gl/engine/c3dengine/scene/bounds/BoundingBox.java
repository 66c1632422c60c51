package com.cmcm.gl.engine.c3dengine.scene.bounds;

import com.cmcm.gl.engine.c3dengine.tween.TweenTarget;

/**
 * The bounds of a key group. It is the target its drop tween runs on.
 */
public class BoundingBox extends TweenTarget {
}
