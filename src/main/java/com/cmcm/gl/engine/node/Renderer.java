/*
 * Holds one RenderNode until release. drawLayer reads the draw callback from the node's display
 * properties and recycles the layer's properties whether or not a callback exists, so a layer can
 * be drawn only once. onRecordingEnd asks the surface for a frame only when an engine instance
 * exists.
 */
package com.cmcm.gl.engine.node;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.context.RenderContext;
import com.cmcm.gl.view.callbacks.HardwareDrawCallback;

/**
 * Draws what a render node cannot draw through its ops: its finished layer, and asks for a frame
 * when a new recording is ready.
 */
public class Renderer {
    private RenderNode node;

    public Renderer(RenderNode node) {
        this.node = node;
    }

    /**
     * Hands the layer's texture to the node's draw callback with the matrix and alpha the layer
     * began under.
     */
    public void drawLayer(RenderContext layer) {
        HardwareDrawCallback callback = node.getDisplayProps().drawCallback;
        if (callback != null) {
            callback.onHardwareDraw(layer.getProperties(), layer.getTextureId(), layer.getWidth(), layer.getHeight());
        }
        // From here on, the layer's matrix and alpha are back in the pool, so the callback must
        // not keep the properties object.
        layer.getProperties().recycle();
    }

    public void onRecordingEnd() {
        GLEngine engine = GLEngine.peekInstance();
        if (engine != null) {
            engine.getRenderSurface().requestRender();
        }
    }

    public void release() {
        node = null;
    }
}
