/*
 * The flags are a View layer type, so only LAYER_TYPE_HARDWARE counts as cached; software and none
 * do not.
 */
package com.cmcm.gl.engine.node;

import android.view.View;

/**
 * Flags a display list's ops are drawn with: the layer type of the list's node.
 */
public class RenderFlags {

    /**
     * Ops drawn into a hardware layer are cached in it.
     */
    public static boolean isCached(int flags) {
        return flags == View.LAYER_TYPE_HARDWARE;
    }
}
