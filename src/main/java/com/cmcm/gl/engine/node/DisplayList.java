/*
 * Lists come from a shared pool via obtain, collect PendingDraw ops through add, and go back with
 * release, which also recycles each op's node and the op itself; destroy only clears the ops.
 * obtainLayerProperties returns new pooled layer properties and also publishes them in a static
 * field. The next RenderContext.beginLayer reads that field, and its endLayer recycles the
 * properties, so the two calls must be paired in order. Visibility and layer type come from the
 * attached properties, defaulting to visible with no layer when none are set.
 */
package com.cmcm.gl.engine.node;

import android.view.View;

import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.engine.render.task.PendingDraw;

import java.util.ArrayList;

/**
 * The ops one recording of a render node produced, drawn in order, and the properties of the node
 * it is drawn for (null when drawn with defaults).
 */
public class DisplayList {
    private static final ObjectPool pool = new ObjectPool() {
        @Override
        public Object create() {
            return new DisplayList();
        }
    };

    /**
     * The layer properties handed out last; RenderContext.beginLayer sizes its layer from them.
     */
    public static RenderProperties layerProperties;

    private final ArrayList<PendingDraw> ops = new ArrayList<PendingDraw>();
    private int width;
    private int height;
    private RenderProperties properties;

    public static DisplayList obtain(int width, int height) {
        // A pooled list arrives with no ops or properties because release clears them; only its
        // old size remains, and that is overwritten here.
        DisplayList list = (DisplayList) pool.obtain();
        list.width = width;
        list.height = height;
        return list;
    }

    /**
     * Properties for drawing into a layer of that size: bounds of the layer, identity transform,
     * full alpha.
     */
    public static RenderProperties obtainLayerProperties(int width, int height) {
        layerProperties = RenderProperties.obtain();
        // For example, 200 by 100 gives bounds (0, 0, 200, 100) and a 200x100 layer marked for
        // redraw.
        layerProperties.bounds.set(0, 0, width, height);
        layerProperties.setLayerSize(width, height);
        return layerProperties;
    }

    public void add(PendingDraw op) {
        ops.add(op);
    }

    public int size() {
        return ops.size();
    }

    public PendingDraw get(int index) {
        return ops.get(index);
    }

    public void set(int index, PendingDraw op) {
        ops.set(index, op);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean hasContent() {
        return !ops.isEmpty();
    }

    public void setProperties(RenderProperties properties) {
        this.properties = properties;
    }

    /**
     * Hidden when its node is fully transparent.
     */
    public boolean isVisible() {
        // Zero or negative alpha counts as hidden; any positive alpha, however small, is drawn.
        return properties == null || properties.alpha > 0f;
    }

    public boolean needsLayer() {
        return getLayer() != View.LAYER_TYPE_NONE;
    }

    /**
     * The node's layer type, which the ops are drawn with as their flags.
     */
    public int getLayer() {
        return properties == null ? View.LAYER_TYPE_NONE : properties.layerType;
    }

    /**
     * Gives every op, its node and the list back to their pools.
     */
    public void release() {
        for (int i = 0; i < ops.size(); i++) {
            PendingDraw op = ops.get(i);
            op.node.recycle();
            PendingDraw.release(op);
        }
        ops.clear();
        // The properties are only dropped here, not recycled.
        properties = null;
        pool.release(this);
    }

    /**
     * Drops the ops without pooling anything, for the finalizer thread.
     */
    public void destroy() {
        ops.clear();
    }
}
