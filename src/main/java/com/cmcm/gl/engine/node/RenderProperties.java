/*
 * Instances are pooled: obtain hands out one in default state, and recycle resets it from the
 * shared DEFAULTS instance before returning it to the pool. copyFrom copies values but shares the
 * matrix array and draw callback by reference, so two copies see the same matrix contents. The
 * change methods only raise flags. Layer size is kept apart from bounds, and setLayerSize also
 * requests a redraw.
 */
package com.cmcm.gl.engine.node;

import android.graphics.RectF;

import com.cmcm.gl.engine.math.Point2f;
import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.view.callbacks.HardwareDrawCallback;

/**
 * The drawing properties of a render node: bounds, transform, alpha, layer and callbacks, plus
 * the flags that tell a staged copy has changed. A layer's properties also carry the world matrix
 * and alpha the layer is drawn with.
 */
public class RenderProperties {
    private static final ObjectPool pool = new ObjectPool() {
        @Override
        public Object create() {
            return new RenderProperties();
        }
    };
    /**
     * Never changed in this class; recycle copies from it, so any write to it would alter every
     * recycled instance.
     */
    private static final RenderProperties DEFAULTS = new RenderProperties();

    /**
     * Set by both change methods; recycle is the only place in this class that clears it.
     */
    public boolean dirty;
    public boolean invalidated;
    /**
     * Set by setLayerSize; the lite variant leaves it alone.
     */
    public boolean needsRedraw;
    public boolean layerSizeDirty;

    public final RectF bounds = new RectF();
    public final Point2f translation = new Point2f();
    public final Point2f rotation = new Point2f();
    /**
     * Scale defaults to 1 on every axis; translation, rotation and pivot default to 0.
     */
    public final Point2f scale = new Point2f(1f, 1f, 1f);
    public final Point2f pivot = new Point2f();
    public boolean pivotSet;
    /**
     * Null until assigned; RenderContext stores a clone of the model matrix here.
     */
    public float[] matrix;
    /**
     * Runs 0..1; DisplayList treats 0 or less as hidden.
     */
    public float alpha = 1f;
    public float opacity = 1f;
    public float elevation;
    public float skewX;
    public float skewY;
    public float dimAmount;
    /**
     * A View layer type, which DisplayList compares with LAYER_TYPE_NONE.
     */
    public int layerType;
    public int styleFlags;
    public boolean overlayEnabled;
    public HardwareDrawCallback drawCallback;
    public int layerWidth;
    public int layerHeight;

    public static RenderProperties obtain() {
        return (RenderProperties) pool.obtain();
    }

    /**
     * Back to the defaults, then into the pool.
     */
    public void recycle() {
        // This also clears layer size and sets matrix back to null, since DEFAULTS holds those
        // values.
        copyFrom(DEFAULTS);
        dirty = false;
        invalidated = false;
        needsRedraw = false;
        layerSizeDirty = false;
        pool.release(this);
    }

    /**
     * Copies every property but the change flags.
     */
    public void copyFrom(RenderProperties other) {
        bounds.set(other.bounds);
        translation.set(other.translation);
        rotation.set(other.rotation);
        scale.set(other.scale);
        pivot.set(other.pivot);
        pivotSet = other.pivotSet;
        matrix = other.matrix;
        alpha = other.alpha;
        opacity = other.opacity;
        elevation = other.elevation;
        skewX = other.skewX;
        skewY = other.skewY;
        dimAmount = other.dimAmount;
        layerType = other.layerType;
        styleFlags = other.styleFlags;
        overlayEnabled = other.overlayEnabled;
        drawCallback = other.drawCallback;
        layerWidth = other.layerWidth;
        layerHeight = other.layerHeight;
    }

    /**
     * Bounds or transform changed: the copy must be taken again and the layer resized.
     */
    public void onTransformChanged() {
        dirty = true;
        layerSizeDirty = true;
    }

    public void onPropertiesChanged() {
        dirty = true;
    }

    public boolean isPivotSet() {
        return pivotSet;
    }

    /**
     * Resizes the layer and asks for its content to be drawn again.
     */
    public void setLayerSize(int width, int height) {
        setLayerSizeLite(width, height);
        needsRedraw = true;
    }

    /**
     * Resizes the layer only.
     */
    public void setLayerSizeLite(int width, int height) {
        layerWidth = width;
        layerHeight = height;
    }
}
