/*
 * Pooled clip record holding a second rectangle, a Region.Op mode, its own RenderState and an
 * optional texture. Nodes come from a static pool through obtain(), and release() or recycle()
 * reset them first.
 */
package com.cmcm.gl.engine.render.node;

import android.graphics.RectF;
import android.graphics.Region;

import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.engine.state.RenderState;
import com.cmcm.gl.engine.stats.AllocationStats;
import com.cmcm.gl.engine.texture.Texture;

public class ClipNode extends BaseNode {
	
	private static ClipNodePool pool = new ClipNodePool();

	public RectF bounds2 = new RectF();
	public Region.Op mode;
	public final RenderState state = new RenderState();
	public Texture texture;
	
	@Override
	public void prepare(int nodeFlags) {
	}
	
	public static void release(ClipNode node) {
		node.reset();
		pool.release(node);
	}
	
	public static ClipNode obtain() {
		return (ClipNode) pool.obtain();
	}
	
	/**
	 * Clears mode and texture and restores active to true; bounds2, state and the inherited
	 * BaseNode fields keep their previous values.
	 */
	public void reset() {
		mode = null;
		texture = null;
		this.active = true;
	}
	
	@Override
	public void recycle() {
		release(this);
	}

	static class ClipNodePool extends ObjectPool {
		
		public ClipNode newNode() {
			AllocationStats.clipNodeCount++;
			return new ClipNode();
		}
		
		@Override
		public Object create() {
			return newNode();
		}
	}
}
