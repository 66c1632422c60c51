/*
 * Holds a node's GL state bit flags; reset clears them all to 0.
 */
package com.cmcm.gl.engine.state;

/**
 * GL state flags a render node draws with.
 */
public class RenderState {
    public int flags;

    public void reset() {
        flags = 0;
    }
}
