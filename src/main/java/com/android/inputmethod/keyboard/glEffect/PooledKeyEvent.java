/*
 * A reusable carrier of a key code and key that runs as a Runner. obtain takes an instance from a
 * static pool and fills it. execute clears both fields and returns the instance to the pool, so an
 * event must not be touched after it runs.
 */
package com.android.inputmethod.keyboard.glEffect;

import com.android.inputmethod.keyboard.Key;
import com.cmcm.gl.drawable.Runner;
import com.cmcm.gl.engine.pool.ObjectPool;

public class PooledKeyEvent extends Runner {

    private static EventPool pool = new EventPool();

    public int keyCode;
    public Key key;

    public static PooledKeyEvent obtain(int keyCode, Key key) {
        PooledKeyEvent event = (PooledKeyEvent) pool.obtain();
        event.keyCode = keyCode;
        event.key = key;
        return event;
    }

    @Override
    public void execute() {

        // -1 and null mark a pooled instance as empty and drop the key reference while it waits in
        // the pool.
        keyCode = -1;
        key = null;

        pool.release(this);

    }

    static class EventPool extends ObjectPool {

        @Override
        public Object newObject() {
            return create();
        }

        public PooledKeyEvent create() {
            return new PooledKeyEvent();
        }
    }
}
