/*
 * Open layers form a static stack, innermost last, and beginLayer and endLayer must be called in
 * matching pairs. beginLayer builds a layer from DisplayList.layerProperties, pushes GlState,
 * loads a camera for the layer size at full alpha, clears the layer's buffer and points the
 * viewport at it. endLayer pops the layer, the framebuffer and GlState, restores the viewport of
 * the layer below or of the surface, and recycles the layer properties. The returned layer's own
 * properties keep the matrix and the 0..1 alpha from the moment it began.
 */
package com.cmcm.gl.engine.context;

import android.opengl.GLES20;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.buffer.FrameBufferManager;
import com.cmcm.gl.engine.buffer.TextureEntry;
import com.cmcm.gl.engine.node.DisplayList;
import com.cmcm.gl.engine.node.RenderProperties;
import com.cmcm.gl.engine.state.GlState;
import com.cmcm.gl.engine.texture.Texture;
import com.cmcm.gl.engine.upload.TextureUploader;

import java.util.ArrayList;

/**
 * An offscreen layer: between beginLayer and endLayer ops draw into a framebuffer sized to the
 * last layer properties, under the layer's own camera at full alpha. Layers nest.
 */
public class RenderContext {
    private static final ArrayList<RenderContext> open = new ArrayList<RenderContext>();

    private final RenderProperties properties;
    private final RenderProperties layerProperties;
    private final TextureEntry entry;

    /**
     * Keeps the matrix and alpha the layer is begun under, for drawing the result.
     */
    private RenderContext(RenderProperties layerProperties) {
        this.layerProperties = layerProperties;
        properties = RenderProperties.obtain();
        // Cloned so later changes to GlState.modelMatrix leave the saved matrix as it was.
        properties.matrix = GlState.modelMatrix.clone();
        // GlState.alpha runs 0..255, so 255 gives 1.0 and 51 gives 0.2.
        properties.alpha = GlState.alpha / 255f;
        // The lite setter stores the size without setting needsRedraw.
        properties.setLayerSizeLite(layerProperties.layerWidth, layerProperties.layerHeight);
        entry = new TextureEntry(layerProperties.layerWidth, layerProperties.layerHeight);
    }

    public static void beginLayer() {
        RenderContext layer = new RenderContext(DisplayList.layerProperties);
        open.add(layer);
        GlState.push();
        GlState.loadCamera(layer.getWidth(), layer.getHeight());
        GlState.alpha = 255f;
        FrameBufferManager.clearBuffer(layer.entry.getElement());
        GLES20.glViewport(0, 0, layer.getWidth(), layer.getHeight());
    }

    /**
     * Rebinds the framebuffer and viewport below and returns the finished layer.
     */
    public static RenderContext endLayer() {
        // ArrayList.remove throws when no layer is open, so an unmatched endLayer fails here
        // before any state changes.
        RenderContext layer = open.remove(open.size() - 1);
        FrameBufferManager.popBuffer();
        GlState.pop();
        if (open.isEmpty()) {
            GLES20.glViewport(0, 0, GLEngine.peekInstance().getRenderer().getWidth(), GLEngine.peekInstance().getRenderer().getHeight());
        } else {
            RenderContext below = open.get(open.size() - 1);
            GLES20.glViewport(0, 0, below.getWidth(), below.getHeight());
        }
        // After this, DisplayList.layerProperties refers to a pooled object and must not be used
        // for this layer.
        layer.layerProperties.recycle();
        return layer;
    }

    /**
     * A texture a node draws with this frame: it is put on the GPU if it is not there yet.
     */
    public static void markUsed(Texture texture) {
        TextureUploader.upload(texture);
    }

    public RenderProperties getProperties() {
        return properties;
    }

    public int getTextureId() {
        return entry.getElement().getTextureId();
    }

    public int getWidth() {
        return properties.layerWidth;
    }

    public int getHeight() {
        return properties.layerHeight;
    }
}
