package com.cmcm.gl.engine.render.node;

import com.cmcm.gl.drawable.Runner;
import com.cmcm.gl.engine.pool.ObjectPool;

public class TextureNode extends LayerNode {

	private static TextureNodePool pool = new TextureNodePool();
	
	public Runner releaseAction;
	
	public static void release(TextureNode node) {
		node.reset();
		pool.release(node);
	}

	public static TextureNode obtain() {
		return (TextureNode) pool.obtain();
	}
	
	/**
	 * releaseAction runs exactly once per release. It must be non-null whenever the node is
	 * released, because it is dereferenced here.
	 */
	@Override
	public void reset() {
		releaseAction.execute();
		releaseAction = null;
		super.reset();
	}
	
	@Override
	public void recycle() {
		release(this);
	}

	@Override
	public void prepare(int nodeFlags) {

	}

	static class TextureNodePool extends ObjectPool {
		
		public TextureNode newNode() {
			return new TextureNode();
		}
		
		@Override
		public Object create() {
			return newNode();
		}
	}
}
