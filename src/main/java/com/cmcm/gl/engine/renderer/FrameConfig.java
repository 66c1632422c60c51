/*
 * Stores the mode unchecked in a static field of RenderBufferCache; values other than -1, 0 and 1
 * are kept as given.
 */
package com.cmcm.gl.engine.renderer;

import com.cmcm.gl.engine.buffer.RenderBufferCache;

/**
 * Frame buffer configuration chosen by the host.
 */
public class FrameConfig {

    /**
     * Sets the depth and stencil storage mode of new framebuffers: -1 probes, 0 combined, 1
     * separate.
     */
    public static void apply(int mode) {
        RenderBufferCache.bufferMode = mode;
    }
}
