/*
 * Released objects sit in a list used as a stack, so the most recently released object is handed
 * out first. Objects come back exactly as released, with no reset and no duplicate check, so
 * callers reset them before release and must not release one twice.
 */
package com.cmcm.gl.engine.pool;

import java.util.ArrayList;

/**
 * Pool of reusable objects. obtain() hands out a released object, or a new one from create() when
 * none is left; release() takes one back. Safe to use from several threads.
 */
public abstract class ObjectPool {
    private final ArrayList<Object> free = new ArrayList<Object>();

    public abstract Object create();

    /**
     * Builds a new object when the pool is empty; subclasses may override it instead of create().
     */
    public Object newObject() {
        return create();
    }

    public synchronized Object obtain() {
        return free.isEmpty() ? newObject() : free.remove(free.size() - 1);
    }

    public synchronized void release(Object object) {
        free.add(object);
    }
}
