/*
 * Instances come from a static pool through obtain() and are filled by the caller. release() nulls
 * both references before handing the instance back.
 */
package com.cmcm.gl.engine.render.task;

import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.engine.render.node.PoolableNode;
import com.cmcm.gl.engine.render.target.DrawTarget;

/**
 * Pooled pairing of a node and its draw target.
 */
public class PendingDraw {
    
    private static PendingDrawPool pool = new PendingDrawPool();

    public PoolableNode node;
    public DrawTarget target;

    public static PendingDraw obtain() {
        return (PendingDraw) pool.obtain();
    }
    
    public static void release(PendingDraw element) {
        // Clearing node and target stops the pooled instance from keeping them reachable.
        element.node = null;
        element.target = null;
        pool.release(element);
    }
    
    static class PendingDrawPool extends ObjectPool {
        
        public PendingDraw newInstance() {
            return new PendingDraw();
        }
        
        @Override
        public Object create() {
            return newInstance();
        }
    }
}
