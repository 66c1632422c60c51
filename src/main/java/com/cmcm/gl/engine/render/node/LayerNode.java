/*
 * Pooled layer node carrying a texture, blend mode, alpha, flips, crop, corner radii and a
 * RenderState. prepare() marks the normal map and mask texture as used unless the flags say the
 * node is cached. DrawNode, IndexBufferNode, VertexBufferNode and TextureNode extend it and call
 * reset() through super.reset().
 */
package com.cmcm.gl.engine.render.node;

import android.graphics.PorterDuff;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.context.RenderContext;
import com.cmcm.gl.engine.node.RenderFlags;
import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.engine.state.RenderState;
import com.cmcm.gl.engine.stats.AllocationStats;
import com.cmcm.gl.engine.texture.Texture;

public class LayerNode extends BaseNode {
	
	private static LayerNodePool pool = new LayerNodePool();
    
    public PorterDuff.Mode blendMode;
    public float alpha = 0.0f;
	public float[] cornerRadii = new float[8];
	public Texture texture;
    public GLEngine allocator;
	public boolean cropped = false;
    public boolean premultiplied;
	public final RenderState state = new RenderState();
	public boolean flipX = false, flipY = false;
	public Texture normalMap;
    public Texture maskTexture;
	
	@Override
	public void prepare(int nodeFlags) {
		// Cached nodes skip marking; texture itself is never marked here.
		if (!RenderFlags.isCached(nodeFlags)) {
			if (normalMap != null) {
				RenderContext.markUsed(normalMap);
			}
			if (maskTexture != null) {
				RenderContext.markUsed(maskTexture);
			}
		}
	}
	
	public static void release(LayerNode node) {
		node.reset();
		pool.release(node);
	}

	public static LayerNode obtain() {
		return (LayerNode) pool.obtain();
	}
	
	/**
	 * Restores the pooled defaults, including alpha 0 and scale 1, and nulls allocator;
	 * cornerRadii, x, y, rotation, depth, the matrices and the bounds are not touched.
	 */
	public void reset() {
		this.scale = 1.0f;
        this.premultiplied = false;
		this.flipX = false;
		this.state.reset();
		this.texture = null;
		this.normalMap = null;
        this.maskTexture = null;
        this.allocator = null;
		this.effect = null;
        this.blendMode = null;
		this.flipY = false;
		this.cropped = false;
		this.alpha = 0.0f;
		this.active = true;
	}
	
	@Override
	public void recycle() {
		release(this);
	}

	static class LayerNodePool extends ObjectPool {
		
		public LayerNode newNode() {
			AllocationStats.layerNodeCount++;
			LayerNode node = new LayerNode();
			// A new node records the engine instance; reset() clears it again on release.
			node.allocator = GLEngine.peekInstance();
			return node;
		}
		
		@Override
		public Object create() {
			return newNode();
		}
	}
}
