/*
 * Abstract state shared by the render nodes: position, scale, rotation, depth, two final 16-float
 * arrays, bounds and clip rectangles, and the active, dirty and visible flags.
 */
package com.cmcm.gl.engine.render.node;

import android.graphics.RectF;

import com.cmcm.gl.engine.render.effect.core.Effect;

public abstract class BaseNode extends PoolableNode {
	public boolean active = true, dirty;
	public Effect effect;
	public int depth;
	public float x, y;
	public float scale = 1.0f;

	public final float[] matrix = new float[16];
	public float rotation = 0.0f;
	
	public boolean visible = false;
	
	public RectF bounds = new RectF();
	public RectF clipBounds = new RectF();

	public final float[] transform = new float[16];
}
