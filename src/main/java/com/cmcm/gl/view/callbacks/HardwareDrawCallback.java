package com.cmcm.gl.view.callbacks;

import com.cmcm.gl.engine.node.RenderProperties;

/**
 * Stand-in callback of a GL-drawn view system: told when a render node's hardware layer has been
 * drawn, with the node's properties and the layer's texture handle and size.
 */
public interface HardwareDrawCallback {

    void onHardwareDraw(RenderProperties properties, int textureHandle, int textureWidth, int textureHeight);
}
