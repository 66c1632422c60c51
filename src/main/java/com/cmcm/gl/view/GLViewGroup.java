/*
 * Holds children in an ordered list whose order is the draw order and, reversed, the touch hit
 * order. addView and removeAllViews keep each child's parent link in step and request layout.
 * dispatchDraw records each visible child's node, updateChildDisplayLists refreshes the children
 * when this group's recording is clean, and dispatchTouchEvent locks a gesture onto the child that
 * took its down event.
 */
package com.cmcm.gl.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import java.util.ArrayList;

/**
 * Stand-in for a GL-drawn view group: a plain counterpart of android.view.ViewGroup. It records
 * each visible child's render node into its own display list.
 */
public class GLViewGroup extends GLView {
    private final ArrayList<GLView> children = new ArrayList<>();
    private boolean rendererOrderStatus;
    /**
     * The child that took the current gesture's down, or null; cleared on up, on cancel and at
     * each new down.
     */
    private GLView touchTarget;

    public GLViewGroup(Context context) {
        super(context);
    }

    public GLViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether this group's render node sorts the children's draws by their Z order. */
    public boolean getRendererOrderStatus() {
        return rendererOrderStatus;
    }

    public void setRendererOrderStatus(boolean sortByZ) {
        rendererOrderStatus = sortByZ;
    }

    public int getChildCount() {
        return children.size();
    }

    public GLView getChildAt(int index) {
        return children.get(index);
    }

    /** Adds the child with its own params, or this group's default ones. */
    public void addView(GLView child) {
        GLViewGroup.LayoutParams params = child.getLayoutParams();
        // Params the child already has, e.g. from inflation, are kept; only a child with none gets
        // WRAP_CONTENT by WRAP_CONTENT.
        addView(child, params == null ? generateDefaultLayoutParams() : params);
    }

    /** The params must be of this group's type. */
    public void addView(GLView child, LayoutParams params) {
        // For a new child this requests layout before the parent link is set, so only this group's
        // own requestLayout below reaches the root.
        child.setLayoutParams(params);
        // Appended, so the newest child draws on top and is hit-tested first.
        children.add(child);
        child.parent = this;
        requestLayout();
    }

    public void removeAllViews() {
        for (GLView child : children) {
            // Unlinked so that detached children no longer lay out or schedule through this group.
            child.parent = null;
        }
        children.clear();
        requestLayout();
    }

    @Override
    GLView findViewTraversal(int id) {
        if (id == getId()) {
            return this;
        }
        // Searches depth-first in child order and returns the first match, so with duplicate ids
        // the earlier subtree wins.
        for (GLView child : children) {
            GLView found = child.findViewTraversal(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A down goes to the topmost visible child under it that takes it, the rest of the gesture to
     * that child; without one, this group's onTouchEvent gets the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchTarget = null;
            // Walks from the last child, the one drawn on top, and stops at the first child that
            // handles the down.
            for (int i = children.size() - 1; i >= 0 && touchTarget == null; i--) {
                GLView child = children.get(i);
                // Hit test in this group's coordinates against the child's bounds, right and
                // bottom exclusive; e.g. a child spanning 10..60 takes x = 10 but not x = 60.
                if (child.getVisibility() == VISIBLE && event.getX() >= child.left && event.getX() < child.right
                        && event.getY() >= child.top && event.getY() < child.bottom
                        && dispatchToChild(child, event)) {
                    touchTarget = child;
                }
            }
            // When no child takes the down, this group tries itself; touchTarget stays null, so
            // the rest of the gesture also comes here.
            return touchTarget != null || onTouchEvent(event);
        }
        // Moves and ups go to the target even when they leave its bounds. The target is cleared
        // only after delivery, so the up or cancel still reaches the child.
        boolean handled = touchTarget != null ? dispatchToChild(touchTarget, event) : onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTarget = null;
        }
        return handled;
    }

    private static boolean dispatchToChild(GLView child, MotionEvent event) {
        // Shifts the event into the child's coordinates and back afterwards, since the same
        // MotionEvent object is passed on and the caller reads it again.
        event.offsetLocation(-child.left, -child.top);
        boolean handled = child.dispatchTouchEvent(event);
        event.offsetLocation(child.left, child.top);
        return handled;
    }

    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /** The params an inflated child of this group gets from its layout_* attributes. */
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /** As ViewGroup.getChildMeasureSpec: from the parent's spec, the space used and the child's size. */
    public static int getChildMeasureSpec(int spec, int padding, int childDimension) {
        int specMode = MeasureSpec.getMode(spec);
        // The space left after padding, never negative; e.g. EXACTLY 300 with 40 used gives 260.
        int size = Math.max(0, MeasureSpec.getSize(spec) - padding);
        if (childDimension >= 0) {
            // An explicit size always wins, as EXACTLY, whatever the parent allows.
            return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
        }
        if (specMode == MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // MATCH_PARENT inherits the parent's mode, while WRAP_CONTENT becomes AT_MOST the
        // remaining size; e.g. EXACTLY 260 gives AT_MOST 260.
        int mode = childDimension == LayoutParams.MATCH_PARENT ? specMode : MeasureSpec.AT_MOST;
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    /** Measures the child inside the padding, its margins and the space already used. */
    protected void measureChildWithMargins(GLView child, int widthSpec, int widthUsed,
            int heightSpec, int heightUsed) {
        // The child's params must be MarginLayoutParams, or the cast throws.
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // For example, padding 8 and 8, margins 4 and 4 and 100 used turn an EXACTLY 400 width
        // into 276 for the child.
        child.measure(
                getChildMeasureSpec(widthSpec, paddingLeft + paddingRight + lp.leftMargin
                        + lp.rightMargin + widthUsed, lp.width),
                getChildMeasureSpec(heightSpec, paddingTop + paddingBottom + lp.topMargin
                        + lp.bottomMargin + heightUsed, lp.height));
    }

    /** Records the render node of every visible child, in child order. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (GLView child : children) {
            // Each visible child is brought up to date first and its node is then recorded;
            // INVISIBLE and GONE children are left out of the list. The cast relies on the canvas
            // being the HardwareCanvas from beginRecording.
            if (child.getVisibility() == VISIBLE) {
                ((HardwareCanvas) canvas).drawRenderNode(child.updateDisplayListIfDirty());
            }
        }
    }

    @Override
    void updateChildDisplayLists() {
        for (GLView child : children) {
            // Runs when this group's own recording is clean. Each child's render node is the same
            // object from one frame to the next, so children can re-record without this group
            // recording again.
            if (child.getVisibility() == VISIBLE) {
                child.updateDisplayListIfDirty();
            }
        }
    }

    /** A child's width and height as ViewGroup.LayoutParams: a size, MATCH_PARENT or WRAP_CONTENT. */
    public static class LayoutParams {
        /**
         * Negative sentinels, so any value of 0 or more is an exact pixel size.
         */
        public static final int MATCH_PARENT = -1;
        public static final int WRAP_CONTENT = -2;
        /** android:layout_width, layout_height, layout_margin, marginLeft/Top/Right/Bottom. */
        static final int[] ATTRS = {android.R.attr.layout_width, android.R.attr.layout_height,
                android.R.attr.layout_margin, android.R.attr.layout_marginLeft,
                android.R.attr.layout_marginTop, android.R.attr.layout_marginRight,
                android.R.attr.layout_marginBottom};

        public int width;
        public int height;

        public LayoutParams(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            // A missing layout_width or layout_height defaults to WRAP_CONTENT.
            width = a.getLayoutDimension(0, WRAP_CONTENT);
            height = a.getLayoutDimension(1, WRAP_CONTENT);
            // A hook: plain LayoutParams ignore margins, and MarginLayoutParams reads them from
            // the same array before it is recycled. It runs inside the superclass constructor, so
            // an override must not rely on subclass field initializers.
            readMargins(a);
            a.recycle();
        }

        void readMargins(TypedArray a) {
        }
    }

    /** LayoutParams with margins, as ViewGroup.MarginLayoutParams. */
    public static class MarginLayoutParams extends LayoutParams {
        public int leftMargin;
        public int topMargin;
        public int rightMargin;
        public int bottomMargin;

        public MarginLayoutParams(int width, int height) {
            super(width, height);
        }

        public MarginLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setMargins(int left, int top, int right, int bottom) {
            leftMargin = left;
            topMargin = top;
            rightMargin = right;
            bottomMargin = bottom;
        }

        @Override
        void readMargins(TypedArray a) {
            // Each side falls back to layout_margin, then 0; indices 2 to 6 are positions in
            // LayoutParams.ATTRS.
            int margin = a.getDimensionPixelSize(2, 0);
            setMargins(a.getDimensionPixelSize(3, margin), a.getDimensionPixelSize(4, margin),
                    a.getDimensionPixelSize(5, margin), a.getDimensionPixelSize(6, margin));
        }
    }
}
