package com.cmcm.gl.engine.render.node;

import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.drawable.Refreshable;
import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.engine.stats.AllocationStats;

public class DrawNode extends LayerNode {
	
	private static DrawNodePool pool2 = new DrawNodePool();
	
	public boolean clipped = false;
	public boolean hidden = false;
	public GLDrawable texture2;
	public boolean needsUpdate = false;
	public Refreshable mask;
	
	@Override
	public void prepare(int nodeFlags) {
		// texture2 is optional. A node without it has nothing to prepare.
		if (texture2 != null) {
			texture2.prepare(this);
		}
	}
	
	public static void release(DrawNode node) {
		node.reset();
		pool2.release(node);
	}

	public static DrawNode obtain2() {
		return (DrawNode) pool2.obtain();
	}
	
	/**
	 * Calls the mask's onRefresh() once before dropping it, so every release notifies the mask.
	 * super.reset() runs last so the LayerNode fields are cleared too.
	 */
	@Override
	public void reset() {
		this.needsUpdate = false;
		this.clipped = false;
		this.hidden = false;
		this.texture2 = null;
		
		if (this.mask != null) {
			this.mask.onRefresh();
			this.mask = null;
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
