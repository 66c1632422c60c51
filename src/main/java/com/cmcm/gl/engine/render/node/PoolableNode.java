/*
 * Contract for pooled nodes: prepare from flags, and recycle.
 */
package com.cmcm.gl.engine.render.node;

public abstract class PoolableNode {
	
	public boolean pooled = false;
	
	public abstract void prepare(int nodeFlags);
	
	public abstract void recycle();
}
