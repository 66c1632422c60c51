/*
 * Layer node that owns a float array and a direct FloatBuffer of the same length, both sized from
 * a quad count fixed at construction. Callers fill indices and call upload() to copy it into the
 * buffer. Released nodes go into a list sorted by capacity, and obtain() reuses the smallest one
 * that fits.
 */
package com.cmcm.gl.engine.render.node;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.stats.AllocationStats;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class IndexBufferNode extends LayerNode {
	
	private static IndexBufferNodePool pool = new IndexBufferNodePool();
	
	public float[] indices;
	public FloatBuffer indexBuffer;
	public int index;
	public int capacity = 0;

	public IndexBufferNode(int numQuads) {
		this.capacity = numQuads;
		// Length is capacity × 30 floats; for example 4 quads give 120 floats.
		this.indices = new float[this.capacity * 2 * 3 * 5];
		// Four bytes per float in native byte order, so 120 floats take 480 bytes.
		this.indexBuffer = 
			ByteBuffer.allocateDirect(this.indices.length * 4)
					  .order(ByteOrder.nativeOrder())
					  .asFloatBuffer();
		// Copies the zero-filled array in, then rewinds to position 0 so readers start at the
		// beginning.
		this.indexBuffer.put(this.indices).position(0);
	}
	
	public static void release(IndexBufferNode node) {
		node.reset();
		pool.release(node);
	}

	public static IndexBufferNode obtain(int capacity) {
		// May return a node with a larger capacity than requested.
		return pool.acquire(capacity);
	}
	
	@Override
	public void reset() {
		super.reset();
	}
	
	public void upload() {
		// Rewinding before put writes from the start; the trailing position(0) leaves the buffer
		// ready to be read again.
		this.indexBuffer.position(0);
		this.indexBuffer.put(this.indices).position(0);
	}
	
	@Override
	public void recycle() {
		release(this);
	}
	
	/**
	 * Keeps released nodes sorted by ascending capacity and hands out the
	 * smallest one that is large enough.
	 */
	static class IndexBufferNodePool {
	    
	    public static int created = 0;
		protected ArrayList<IndexBufferNode> available = new ArrayList<IndexBufferNode>();
		
		public IndexBufferNode create(int capacity) {
			AllocationStats.bufferNodeCount++;
			IndexBufferNode result = new IndexBufferNode(capacity);
			// allocator is set only here; LayerNode.reset() nulls it, so a node reused from this
			// pool has a null allocator.
			result.allocator = GLEngine.peekInstance();
			created++;
			return result;
		}
		
		public boolean release(IndexBufferNode element) {
			if (element == null)
				throw new Error("elementPool release error");
			
			// Inserts before the first entry with strictly larger capacity, so equal capacities go
			// after existing ones. Example: [2,4,8] plus 4 gives [2,4,4,8].
			int location = -1;
			int size = available.size();
			for (int i = 0; i < size; i++) {		
				IndexBufferNode item = available.get(i);
				if (element.capacity < item.capacity) {
					location = i;
					break;
				}
			}
			
			if (location == -1)
				location = size;

			available.add(location, element);
			return true;
		}
		
		public IndexBufferNode acquire(int capacity) {
			// Because the list is sorted, the first entry with capacity ≥ the request is the
			// smallest fit. Example: [2,4,8] with a request of 3 takes 4, and a request of 9
			// creates a new node.
			int location = -1;
			int size = available.size();
			for (int i = 0; i < size; i++) {		
				IndexBufferNode item = available.get(i);
				if (item.capacity < capacity) {
					continue;
				}
				location = i;
				break;
			}
			
			return location >= 0 ? available.remove(location) : create(capacity);
		}
	}
}
