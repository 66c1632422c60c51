/*
 * Models a view tree node that records into a RenderNode instead of drawing to a window. Changes
 * flow upward: requestLayout marks this view and its ancestors, invalidate marks this view for
 * re-recording, and both climb to the topmost view, whose viewRoot is asked for a traversal.
 * measure, layout and updateDisplayListIfDirty consume those marks; a clean view keeps its
 * recording and lets only its dirty children record again. Transform setters write straight to the
 * render node and schedule a frame without re-recording.
 */
package com.cmcm.gl.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatProperty;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.node.RenderNode;

import java.util.ArrayList;

/**
 * Stand-in for a GL-drawn view: a plain counterpart of android.view.View, measured and laid out
 * as its namesake and drawn by recording into its own RenderNode display list. Only the members
 * its callers use are here.
 */
public class GLView {
    public static final int NO_ID = View.NO_ID;
    public static final int VISIBLE = View.VISIBLE;
    public static final int INVISIBLE = View.INVISIBLE;
    public static final int GONE = View.GONE;

    /**
     * Animator properties that read and write the render node's scale through the view's getters
     * and setters, so animating one also schedules frames.
     */
    public static final Property<GLView, Float> SCALE_X = scaleProperty(true);
    public static final Property<GLView, Float> SCALE_Y = scaleProperty(false);

    /** android:id, background, padding, paddingLeft/Top/Right/Bottom, visibility (ascending). */
    private static final int[] ATTRS = {android.R.attr.id, android.R.attr.background,
            android.R.attr.padding, android.R.attr.paddingLeft, android.R.attr.paddingTop,
            android.R.attr.paddingRight, android.R.attr.paddingBottom, android.R.attr.visibility};

    /** Told when a layout of the view ran, with the new and the old bounds. */
    public interface OnLayoutChangeListener {
        void onLayoutChange(GLView v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom);
    }

    private final Context context;
    private final RenderNode renderNode;
    private int id = NO_ID;
    private Object tag;
    private int visibility = VISIBLE;
    /**
     * Set by GLViewGroup's addView and cleared by removeAllViews; null for the top view.
     */
    GLViewGroup parent;
    /** Set on the top view by GLViewRootImpl.setView: invalidations request a frame from it. */
    GLViewRootImpl viewRoot;
    private GLViewGroup.LayoutParams layoutParams;
    protected int left, top, right, bottom;
    private int measuredWidth, measuredHeight;
    protected int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private Drawable background;
    /**
     * Starts true so the first layout call runs onLayout even if the bounds match the initial
     * zeros.
     */
    private boolean layoutRequested = true;
    /**
     * Starts true so the first updateDisplayListIfDirty records; it is cleared only there.
     */
    private boolean displayListDirty = true;
    private final ArrayList<OnLayoutChangeListener> layoutChangeListeners = new ArrayList<>();

    public GLView(Context context) {
        this(context, null);
    }

    public GLView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** Reads android:id, background, padding and visibility from the inflated attributes. */
    public GLView(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        // One node per view, named after the concrete class, kept for the view's whole life.
        this.renderNode = RenderNode.create(getClass().getSimpleName(), this);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
            // The indices are positions in ATTRS, so ATTRS and these reads must change together.
            id = a.getResourceId(0, NO_ID);
            background = a.getDrawable(1);
            int padding = a.getDimensionPixelSize(2, 0);
            // Each side falls back to android:padding, then 0; e.g. padding 8 with paddingLeft 4
            // gives 4, 8, 8, 8. setPadding also requests layout, which at this point reaches no
            // parent.
            setPadding(a.getDimensionPixelSize(3, padding), a.getDimensionPixelSize(4, padding),
                    a.getDimensionPixelSize(5, padding), a.getDimensionPixelSize(6, padding));
            // Maps the attribute's enum value 0, 1 or 2 to VISIBLE, INVISIBLE or GONE; the default
            // 0 keeps VISIBLE.
            visibility = new int[] {VISIBLE, INVISIBLE, GONE}[a.getInt(7, 0)];
            // Returns the TypedArray to the system; it must not be read after this.
            a.recycle();
        }
    }

    /**
     * One factory for both axes: x picks scaleX, otherwise scaleY, for the name, the setter and
     * the getter alike.
     */
    private static Property<GLView, Float> scaleProperty(final boolean x) {
        return new FloatProperty<GLView>(x ? "scaleX" : "scaleY") {
            @Override
            public void setValue(GLView view, float value) {
                if (x) {
                    view.setScaleX(value);
                } else {
                    view.setScaleY(value);
                }
            }

            @Override
            public Float get(GLView view) {
                return x ? view.getScaleX() : view.getScaleY();
            }
        };
    }

    public Context getContext() {
        return context;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public GLViewGroup getParent() {
        return parent;
    }

    /** This view when the id matches, otherwise the first match among a group's descendants. */
    public GLView findViewById(int id) {
        // NO_ID never matches, so views without an id are never found by it.
        return id == NO_ID ? null : findViewTraversal(id);
    }

    GLView findViewTraversal(int id) {
        return id == this.id ? this : null;
    }

    public int getVisibility() {
        return visibility;
    }

    /** Going to or from GONE changes the parent's layout; any change redraws the parent. */
    public void setVisibility(int visibility) {
        // Setting the same value does nothing, so no layout or frame is scheduled.
        if (this.visibility != visibility) {
            // Only GONE takes the view out of layout; going from VISIBLE to INVISIBLE keeps the
            // bounds and needs only a redraw.
            if (this.visibility == GONE || visibility == GONE) {
                requestLayout();
            }
            this.visibility = visibility;
            if (parent != null) {
                // The parent records again because its dispatchDraw decides whether to draw this
                // child's node.
                parent.invalidate();
            }
        }
    }

    public GLViewGroup.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void setLayoutParams(GLViewGroup.LayoutParams params) {
        this.layoutParams = params;
        // New params may change the size the parent gives this view, so a layout is requested.
        requestLayout();
    }

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    public final int getRight() {
        return right;
    }

    public final int getBottom() {
        return bottom;
    }

    public final int getWidth() {
        return right - left;
    }

    public final int getHeight() {
        return bottom - top;
    }

    public final int getMeasuredWidth() {
        return measuredWidth;
    }

    public final int getMeasuredHeight() {
        return measuredHeight;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        requestLayout();
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
        invalidate();
    }

    public void setBackgroundColor(int color) {
        setBackground(new ColorDrawable(color));
    }

    /** A resource id of 0 removes the background. */
    public void setBackgroundResource(int resId) {
        setBackground(resId == 0 ? null : context.getDrawable(resId));
    }

    public void setPivotX(float pivotX) {
        renderNode.setPivotX(pivotX);
        // Transform changes live on the render node, so only a frame is scheduled, not a new
        // recording.
        scheduleFrame();
    }

    public void setPivotY(float pivotY) {
        renderNode.setPivotY(pivotY);
        scheduleFrame();
    }

    public float getScaleX() {
        return renderNode.getScaleX();
    }

    public void setScaleX(float scaleX) {
        renderNode.setScaleX(scaleX);
        scheduleFrame();
    }

    public float getScaleY() {
        return renderNode.getScaleY();
    }

    public void setScaleY(float scaleY) {
        renderNode.setScaleY(scaleY);
        scheduleFrame();
    }

    /**
     * The depth a group's render node sorts its children by, descending: minus elevation and
     * translation Z, so the highest child draws last.
     */
    public float getOrderZ() {
        // For example, elevation 4 plus translation Z 2 gives -6; sorted descending, a child at 0
        // comes first and this one last.
        return -(renderNode.getElevation() + renderNode.getTranslationZ());
    }

    public void setLayerType(int layerType, Paint paint) {
        // Records again so the next frame draws with the new layer type.
        renderNode.setLayerType(layerType);
        invalidate();
    }

    /** A GL view has no window of its own: the engine's surface performs the feedback. */
    public boolean performHapticFeedback(int feedbackConstant, int flags) {
        return GLEngine.peekInstance().getRenderSurface().performHapticFeedback(feedbackConstant, flags);
    }

    public void addOnLayoutChangeListener(OnLayoutChangeListener listener) {
        layoutChangeListeners.add(listener);
    }

    public void removeOnLayoutChangeListener(OnLayoutChangeListener listener) {
        layoutChangeListeners.remove(listener);
    }

    /** Marks this view and its ancestors for layout (and recording) at the next frame. */
    public void requestLayout() {
        layoutRequested = true;
        displayListDirty = true;
        // Stops climbing at an ancestor that is already marked, relying on that ancestor's own
        // request to have marked the ones above it.
        if (parent != null && !parent.isLayoutRequested()) {
            parent.requestLayout();
        }
        // Always asks the root for a frame, even when no flag changed.
        scheduleFrame();
    }

    public boolean isLayoutRequested() {
        return layoutRequested;
    }

    /** This view records its display list again at the next frame. */
    public void invalidate() {
        displayListDirty = true;
        scheduleFrame();
    }

    private void scheduleFrame() {
        // Climbs parent links to the top view. Only the top view's viewRoot is consulted, so a
        // subtree not attached under a root schedules nothing.
        GLView top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        if (top.viewRoot != null) {
            top.viewRoot.scheduleTraversals();
        }
    }

    /** Measures with the given android.view.MeasureSpec specs through onMeasure. */
    public final void measure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every call runs onMeasure; nothing is cached by spec.
        onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The background's minimum size is the fallback for UNSPECIFIED. Under AT_MOST or EXACTLY
        // the spec size wins, e.g. AT_MOST 300 gives 300 even for a 40 pixel background.
        int minWidth = background == null ? 0 : background.getMinimumWidth();
        int minHeight = background == null ? 0 : background.getMinimumHeight();
        setMeasuredDimension(getDefaultSize(minWidth, widthMeasureSpec),
                getDefaultSize(minHeight, heightMeasureSpec));
    }

    protected final void setMeasuredDimension(int measuredWidth, int measuredHeight) {
        this.measuredWidth = measuredWidth;
        this.measuredHeight = measuredHeight;
    }

    /** The spec size under AT_MOST or EXACTLY, otherwise the given size. */
    public static int getDefaultSize(int size, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        // Unlike resolveSize, AT_MOST yields the full spec size rather than the smaller one, so a
        // plain view fills what it is offered.
        return mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(measureSpec) : size;
    }

    /** As View.resolveSize: the desired size, capped by AT_MOST and replaced by EXACTLY. */
    public static int resolveSize(int size, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return specSize;
        }
        // For example, with size 120, AT_MOST 100 gives 100, AT_MOST 200 gives 120, and
        // UNSPECIFIED gives 120.
        return mode == MeasureSpec.AT_MOST ? Math.min(size, specSize) : size;
    }

    /**
     * Places the view, runs onLayout and tells the layout-change listeners (on a copy of the
     * list, so a listener may remove itself) whenever the bounds changed or a layout was
     * requested. A layout requested meanwhile is kept for the next pass.
     */
    public void layout(int l, int t, int r, int b) {
        int oldL = left, oldT = top, oldR = right, oldB = bottom;
        // Compared before assignment so onLayout and the listeners learn whether the bounds moved.
        boolean changed = oldL != l || oldT != t || oldR != r || oldB != b;
        if (changed || layoutRequested) {
            left = l;
            top = t;
            right = r;
            bottom = b;
            // Keeps the render node's bounds, which a parent records, in step with the view.
            renderNode.setBounds(l, t, r, b);
            if (changed) {
                // A re-layout with the same bounds leaves the recording as it is; new bounds need
                // a recording of the new size.
                displayListDirty = true;
            }
            // Cleared before onLayout, not after, because clearing afterwards would drop a
            // requestLayout made from inside onLayout or a listener.
            layoutRequested = false;
            onLayout(changed, l, t, r, b);
            for (OnLayoutChangeListener listener : new ArrayList<>(layoutChangeListeners)) {
                listener.onLayoutChange(this, l, t, r, b, oldL, oldT, oldR, oldB);
            }
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /** Draws the background, then the content, then the children. */
    public void draw(Canvas canvas) {
        if (background != null) {
            // The background always fills the view's own bounds, in local coordinates starting at
            // 0, 0.
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
        }
        onDraw(canvas);
        // Children go last so they draw over this view's content.
        dispatchDraw(canvas);
    }

    protected void onDraw(Canvas canvas) {
    }

    protected void dispatchDraw(Canvas canvas) {
    }

    /**
     * Records this view's display list again if it was invalidated; otherwise only the children
     * that were. Returns the render node its parent draws.
     */
    public RenderNode updateDisplayListIfDirty() {
        if (displayListDirty) {
            // Cleared before draw, so an invalidate during drawing marks the view again for the
            // next frame.
            displayListDirty = false;
            // The recording takes the current size, so layout must run before this call.
            HardwareCanvas canvas = renderNode.beginRecording(getWidth(), getHeight());
            draw(canvas);
            renderNode.endRecording(canvas);
        } else {
            // A clean view keeps its recording, which already holds its children's nodes, and only
            // lets its dirty children record their own lists.
            updateChildDisplayLists();
        }
        return renderNode;
    }

    /**
     * A leaf has no children; GLViewGroup walks its visible ones.
     */
    void updateChildDisplayLists() {
    }

    /** Hands a touch, in this view's coordinates, to onTouchEvent; true if it was handled. */
    public boolean dispatchTouchEvent(MotionEvent event) {
        return onTouchEvent(event);
    }

    /**
     * Unhandled by default, so a group keeps looking at its other children or handles the gesture
     * itself.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
