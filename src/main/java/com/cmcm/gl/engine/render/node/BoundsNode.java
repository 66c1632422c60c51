/*
 * Pooled rectangle (left, top, right, bottom) linked to a RenderNode shape. Nodes come from a
 * static pool through obtain() and go back through release() or recycle(), and prepare() does
 * nothing.
 */
package com.cmcm.gl.engine.render.node;

import com.cmcm.gl.engine.node.RenderNode;
import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.engine.stats.AllocationStats;

public class BoundsNode extends PoolableNode {
	
	private static BoundsNodePool pool = new BoundsNodePool();

	public RenderNode shape;
	public float left;
	public float top;
	public float right;
	public float bottom;

	@Override
	public void prepare(int nodeFlags) {
	}
	
	public static void release(BoundsNode node) {
		node.reset();
		pool.release(node);
	}

	public static BoundsNode obtain() {
		return (BoundsNode) pool.obtain();
	}
	
	/**
	 * Only shape is cleared here, so a reused node keeps its previous edge values until the caller
	 * overwrites all four.
	 */
	public void reset() {
		shape = null;
	}
	
	@Override
	public void recycle() {
		release(this);
	}

	static class BoundsNodePool extends ObjectPool {
		
		public BoundsNode newNode() {
			// Counts only fresh allocations; a node handed back out by the pool does not increment
			// it.
			AllocationStats.boundsNodeCount++;
			return new BoundsNode();
		}
		
		@Override
		public Object create() {
			return newNode();
		}
	}
}
