/*
 * Drives a GL view tree from a render surface. setView attaches the top view and asks the surface
 * to render. Each doFrame call then takes the surface size, measures and lays out the tree only
 * when the size changed or a layout is pending, and draws the top view's render node. Touches go
 * straight to the top view, and once the tree is detached, frames and touches do nothing.
 */
package com.cmcm.gl.view;

import android.content.Context;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.WindowManager;

import com.cmcm.gl.engine.node.RenderSurface;
import com.cmcm.gl.engine.renderer.FrameClock;

/**
 * Stand-in for the view root of a GL-drawn view system: holds the top GL view, lays it out at the
 * surface size on each frame that needs it and draws it through its render node. Invalidations
 * in the tree request a frame from the surface.
 */
public class GLViewRootImpl {
    private final RenderSurface surface;
    private GLView view;
    /**
     * These start at -1 so the first doFrame always sees a size change and lays the tree out, even
     * on a 0 by 0 surface.
     */
    private int width = -1;
    private int height = -1;

    public GLViewRootImpl(Context context, Display display, FrameClock clock, RenderSurface surface) {
        this.surface = surface;
    }

    /** Attaches the view as the top of the tree; it is laid out and drawn at the next frame. */
    public void setView(GLView view, WindowManager.LayoutParams attrs, GLView panelParentView) {
        this.view = view;
        view.viewRoot = this;
        scheduleTraversals();
    }

    /** Detaches the current tree, if any; later frames draw nothing. */
    public void dispatchDetachedFromWindow() {
        if (view != null) {
            view.viewRoot = null;
            view = null;
        }
    }

    /** A touch on the surface, whose coordinates are the tree's, goes down the tree. */
    public boolean dispatchTouchEvent(MotionEvent event) {
        return view != null && view.dispatchTouchEvent(event);
    }

    void scheduleTraversals() {
        surface.requestRender();
    }

    /**
     * One frame at the surface size: measures and lays out the tree when the size changed or a
     * layout was requested, records the views that were invalidated and draws the top render node.
     */
    public void doFrame(int surfaceWidth, int surfaceHeight) {
        if (view == null) {
            return;
        }
        // The new size is compared before the stored one is overwritten; e.g. going from 1080x1920
        // to 1920x1080 sets resized and forces a measure at the new exact size.
        boolean resized = surfaceWidth != width || surfaceHeight != height;
        width = surfaceWidth;
        height = surfaceHeight;
        // A layout requested during layout (by a layout-change listener) gets one more pass.
        for (int pass = 0; pass < 2 && (resized || view.isLayoutRequested()); pass++) {
            // This is cleared so the second pass runs only if the tree asked for layout again
            // during the first; otherwise every resize would lay out twice.
            resized = false;
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        view.updateDisplayListIfDirty().drawWithDefaults();
    }
}
