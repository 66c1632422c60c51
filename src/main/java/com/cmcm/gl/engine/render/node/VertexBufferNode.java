/*
 * Layer node that owns a float array and a direct FloatBuffer of the same length, both sized from
 * a quad count. Callers fill vertices and call upload() to copy it into the buffer. Released nodes
 * are kept in a capacity-sorted list, and obtain() hands back the smallest one that fits or
 * creates one.
 */
package com.cmcm.gl.engine.render.node;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.stats.AllocationStats;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Represents a drawing container for vertex data;
 *
 */
public class VertexBufferNode extends LayerNode {
	
	private static VertexBufferNodePool pool = new VertexBufferNodePool();
	
	public float[] vertices;
	public FloatBuffer vertexBuffer;
	public int index;
	public int capacity = 0;
	public float depth2;

	public VertexBufferNode(int numQuads) {
		this.capacity = numQuads;
		// Length is capacity × 54 floats; for example 4 quads give 216 floats.
		this.vertices = new float[this.capacity * 2 * 3 * 9];
		// Four bytes per float in native byte order, so 216 floats take 864 bytes.
		this.vertexBuffer = 
			ByteBuffer.allocateDirect(this.vertices.length * 4)
					  .order(ByteOrder.nativeOrder())
					  .asFloatBuffer();
		// Copies the zero-filled array, then rewinds to position 0.
		this.vertexBuffer.put(this.vertices).position(0);
	}
	
	public static void release(VertexBufferNode node) {
		node.reset();
		pool.release(node);
	}

	public static VertexBufferNode obtain(int capacity) {
		return pool.acquire(capacity);
	}
	
	@Override
	public void reset() {
		// depth2 belongs to this class, so it is zeroed here before LayerNode.reset() clears the
		// shared fields.
		this.depth2 = 0.0f;
		super.reset();
	}
	
	public void upload() {
		// Rewinds, copies the whole array, then rewinds again so the buffer reads from the start.
		this.vertexBuffer.position(0);
		this.vertexBuffer.put(vertices).position(0);
	}
	
	@Override
	public void recycle() {
		release(this);
	}
	
	/**
	 * Keeps released nodes sorted by ascending capacity and hands out the
	 * smallest one that is large enough.
	 */
	static class VertexBufferNodePool {
	    
	    public static int created = 0;
		protected ArrayList<VertexBufferNode> available = new ArrayList<VertexBufferNode>();
		
		public VertexBufferNode create(int capacity) {
			AllocationStats.bufferNodeCount++;
			VertexBufferNode result = new VertexBufferNode(capacity);
			// allocator is set only on creation; LayerNode.reset() nulls it before a node
			// re-enters this pool.
			result.allocator = GLEngine.peekInstance();
			created++;
			return result;
		}
		
		public boolean release(VertexBufferNode element) {
			if (element == null)
				throw new Error("elementPool release error");
			
			// Finds the first entry with strictly larger capacity and inserts before it, or
			// appends if none exists. Example: [2,8] plus 4 gives [2,4,8].
			int location = -1;
			int size = available.size();
			for (int i = 0; i < size; i++) {		
				VertexBufferNode item = available.get(i);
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
		
		public VertexBufferNode acquire(int capacity) {
			// Returns the first entry with capacity ≥ the request, which is the smallest fit.
			// Example: [2,4,8] with a request of 5 takes 8.
			int location = -1;
			int size = available.size();
			for (int i = 0; i < size; i++) {		
				VertexBufferNode item = available.get(i);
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
