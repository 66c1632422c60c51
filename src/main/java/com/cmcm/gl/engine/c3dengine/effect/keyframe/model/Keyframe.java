/*
 * A plain record for one keyframe; KeyframeParser sets every field, so none of them is null after
 * parsing.
 */
package com.cmcm.gl.engine.c3dengine.effect.keyframe.model;

import com.cmcm.gl.engine.color.GlColor;
import com.cmcm.gl.engine.math.Point2f;

/**
 * The state of an element at one frame: an offset from its position, rotation in degrees,
 * scale, alpha from 0 to 255 and colour.
 */
public class Keyframe {
    public Point2f position;
    public Point2f rotation;
    public Point2f scale;
    public float alpha;
    public GlColor color;
}
