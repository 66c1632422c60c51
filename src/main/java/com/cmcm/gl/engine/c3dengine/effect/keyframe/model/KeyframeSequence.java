/*
 * KeyframeParser fills the list in file order; maxScale stays 0 when there are no keyframes.
 */
package com.cmcm.gl.engine.c3dengine.effect.keyframe.model;

import java.util.ArrayList;

/**
 * Keyframes played at frameRate frames per second. maxScale is the largest scale any keyframe
 * reaches.
 */
public class KeyframeSequence {
    public final ArrayList<Keyframe> keyframes = new ArrayList<Keyframe>();
    public float frameRate;
    public float maxScale;
}
