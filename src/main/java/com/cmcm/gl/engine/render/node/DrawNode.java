package com.cmcm.gl.engine.render.node;

import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.drawable.Refreshable;
import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.engine.stats.AllocationStats;

public class DrawNode extends LayerNode {
	
	private static DrawNodePool pool = new DrawNodePool();
	
	public boolean clipped = false;
	public boolean hidden = false;
	public GLDrawable drawable;
	public boolean needsUpdate = false;
	public Refreshable releaseListener;
	
	@Override
	public void prepare(int nodeFlags) {
		// drawable is optional. A node without it has nothing to prepare.
		if (drawable != null) {
			drawable.prepare(this);
		}
	}
	
	public static void release(DrawNode node) {
		node.reset();
		pool.release(node);
	}

	public static DrawNode obtain() {
		return (DrawNode) pool.obtain();
	}
	
	/**
	 * Calls the releaseListener's onRefresh() once before dropping it, so every release notifies it.
	 * super.reset() runs last so the LayerNode fields are cleared too.
	 */
	@Override
	public void reset() {
		this.needsUpdate = false;
		this.clipped = false;
		this.hidden = false;
		this.drawable = null;
		
		if (this.releaseListener != null) {
			this.releaseListener.onRefresh();
			this.releaseListener = null;
		}
		super.reset();
	}
	
	@Override
	public void recycle() {
		release(this);
	}

	static class DrawNodePool extends ObjectPool {
		
		public DrawNode newNode() {
			AllocationStats.drawNodeCount++;
			return new DrawNode();
		}
		
		@Override
		public Object create() {
			return newNode();
		}
	}
}
