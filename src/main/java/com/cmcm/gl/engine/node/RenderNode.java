/*
 * Keeps the drawing state for one view: staged transform and appearance values, plus display lists
 * recorded through a canvas and replayed later. Setters write to stagingProps, and transform
 * setters also flag the cached matrix as stale. Drawing runs in a fixed order: promote the pending
 * list to previousList, copy the staged values into displayProps, then replay the list's ops,
 * Z-sorted when needed and inside an offscreen layer when the list asks for one. Child nodes
 * reached through BoundsNode shapes are reference-counted through recordingDepth as lists are
 * promoted and released, and they trim their own lists when no parent list still holds them. The
 * Z-sort lists and matrix arrays are static and shared by every instance, so calls that use them
 * must not overlap.
 */
package com.cmcm.gl.engine.node;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cmcm.gl.engine.context.RenderContext;
import com.cmcm.gl.engine.math.MatrixUtils;
import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.engine.render.node.BoundsNode;
import com.cmcm.gl.engine.render.task.PendingDraw;
import com.cmcm.gl.view.GLES20RecordingCanvas;
import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.GLViewGroup;
import com.cmcm.gl.view.HardwareCanvas;
import com.cmcm.gl.view.callbacks.HardwareDrawCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RenderNode {

    /**
     * Set by replaceList when a new list, or null, waits in currentList; cleared once
     * applyPendingList promotes it. It also decides whether trimDisplayLists may drop
     * previousList.
     */
    private boolean listPending;
    /**
     * Set by every transform setter; getMatrix rebuilds the cached matrix only while this is true.
     */
    private boolean matrixDirty;
    private Matrix matrix;
    /**
     * Only stored and reported; nothing else here reads it.
     */
    private boolean layerEnabled;
    private String name;
    private GLView view;
    /**
     * A newly recorded list that has not yet been drawn. This node owns it and releases it if
     * another recording replaces it before a draw.
     */
    private DisplayList currentList;
    /**
     * The list that draws actually replay. While it is held, each child shape it reaches has its
     * recordingDepth raised by one.
     */
    private DisplayList previousList;

    private boolean recorded;


    /**
     * Number of promoted parent lists that currently reference this node through a BoundsNode;
     * once it falls to zero or below, the node trims its own lists.
     */
    private int recordingDepth;

    /**
     * Set only by finalize and reported in the setBounds error message.
     */
    private boolean released;

    protected Renderer renderer;

    /**
     * Written by setters and read by getters; it reaches drawing only when copied into
     * displayProps during a sync.
     */
    protected RenderProperties stagingProps;
    protected RenderProperties displayProps;

    /**
     * Scratch lists for sortByZ, shared across all nodes; they are filled in parallel and emptied
     * before sortByZ returns.
     */
    private static ArrayList<ZEntry> zEntries = new ArrayList();
    private static ArrayList<Integer> zIndices = new ArrayList();
    private static RenderNode.ZComparator zComparator = new RenderNode.ZComparator();
    /**
     * A 4x4 matrix in the column-major layout used by android.opengl.Matrix; scratchValues is
     * working space passed to MatrixUtils.rotate.
     */
    static float[] matrixValues = new float[16];
    static float[] scratchValues = new float[32];

    private RenderNode(String name, GLView view) {
        this.listPending = false;
        this.matrix = new Matrix();
        this.matrixDirty = false;
        this.layerEnabled = false;
        this.recordingDepth = 0;
        this.released = false;
        this.view = view;
        this.name = name;
        this.displayProps = new RenderProperties();
        this.stagingProps = new RenderProperties();
        this.renderer = new Renderer(this);
    }

    public static RenderNode create(String name, GLView view) {
        return new RenderNode(name, view);
    }

    /**
     * Marks the list as pending even when newList is null. The next draw then promotes null,
     * releases the old previousList and draws nothing, which is how discardRecording clears
     * content.
     */
    private void replaceList(DisplayList newList) {
        this.listPending = true;
        if (this.currentList != null) {
            this.currentList.release();
        }

        this.currentList = newList;
    }

    /**
     * The properties argument only reaches list.setProperties. The ops draw with the offscreen
     * layer's properties when the list needs a layer, and with displayProps otherwise. beginLayer
     * and endLayer must stay paired around the loop so the captured context can be handed to the
     * renderer.
     */
    private void drawDisplayList(DisplayList list, RenderProperties properties) {
        if (list != null) {
            list.setProperties(properties);
            if (list.hasContent() && list.isVisible()) {
                if (this.getView() != null && this.getView() instanceof GLViewGroup && ((GLViewGroup)this.getView()).getRendererOrderStatus()) {
                    this.sortByZ(list);
                }

                RenderProperties ctxProps = list.needsLayer() ? DisplayList.obtainLayerProperties(list.getWidth(), list.getHeight()) : this.displayProps;
                if(list.needsLayer()) {
                    RenderContext.beginLayer();
                }
                int layer = list.getLayer();

                for(int i = 0; i < list.size(); ++i) {
                    PendingDraw op = list.get(i);
                    op.target.draw(layer, op.node, ctxProps);
                }

                if(list.needsLayer()) {
                    RenderContext ctx = RenderContext.endLayer();
                    this.renderer.drawLayer(ctx);
                }
            }
        }

    }

    // Reorders the child draw ops of the list by descending Z, keeping the slots they occupied.
    private void sortByZ(DisplayList list) {
        // Only BoundsNode ops whose shape has a view take part, and their slot numbers are
        // collected in ascending order. Other ops keep their slots.
        int i ;
        for(i = 0; i < list.size(); ++i) {
            PendingDraw op = list.get(i);
            if(op.node instanceof BoundsNode) {
                BoundsNode node = (BoundsNode)op.node;
                if (node.shape != null && node.shape.getView()!= null) {
                    ZEntry entry = ZEntry.obtain();
                    entry.drawOp = op;
                    entry.zOrder = node.shape.getView().getOrderZ();
                    this.zEntries.add(entry);
                    this.zIndices.add(i);
                }
            }
        }

        // The comparator sorts higher Z first, and Collections.sort is stable, so equal Z values
        // keep their recorded order. Example: slots 0, 2 and 3 with Z 1, 5 and 3 receive the ops
        // with Z 5, 3 and 1; slot 1 is left untouched.
        Collections.sort(this.zEntries, this.zComparator);

        for(i = 0; i < this.zIndices.size(); ++i) {
            int index = this.zIndices.get(i);
            ZEntry entry = this.zEntries.get(i);
            list.set(index, entry.drawOp);
            // Each entry goes back to the pool once its op has been placed.
            ZEntry.recycle(entry);
        }

        // The static lists must be empty again before the next node sorts.
        this.zEntries.clear();
        this.zIndices.clear();
    }

    /**
     * Differs from drawDisplayList in two ways: it forces needsRedraw on the draw properties, and
     * it draws every op at layer 0 instead of the list's layer. Without a layer, that flag lands
     * on displayProps itself.
     */
    private void drawDisplayListFlat(DisplayList list, RenderProperties properties) {
        if (list != null) {
            list.setProperties(properties);
            if (list.hasContent() && list.isVisible()) {
                if (this.getView() != null && this.getView() instanceof GLViewGroup && ((GLViewGroup)this.getView()).getRendererOrderStatus()) {
                    this.sortByZ(list);
                }

                RenderProperties ctxProps = list.needsLayer() ? DisplayList.obtainLayerProperties(list.getWidth(), list.getHeight()) : this.displayProps;
                ctxProps.needsRedraw = true;
                if(list.needsLayer()) {
                    RenderContext.beginLayer();
                }

                for(int i = 0; i < list.size(); ++i) {
                    PendingDraw op = list.get(i);
                    op.target.draw(0, op.node, ctxProps);
                }

                if(list.needsLayer()) {
                    RenderContext ctx = RenderContext.endLayer();
                    this.renderer.drawLayer(ctx);
                }
            }
        }

    }

    /**
     * Called on a child by its parent's applyPendingList, once for each op in the newly promoted
     * list that refers to the child.
     */
    private void incrementDepth() {
        ++this.recordingDepth;
    }

    /**
     * The child depths for the new list are raised before the old list is released. A child held
     * by both lists then goes 1 to 2 to 1; in the other order it would dip to 0 and trim its lists
     * for nothing. currentList is nulled so that a later replaceList does not release the list now
     * being drawn.
     */
    private void applyPendingList() {
        if(this.listPending) {
            this.listPending = false;
            if (this.currentList != null) {
                int i;
                for(i = 0; i < this.currentList.size(); ++i) {
                    PendingDraw op = this.currentList.get(i);
                    if(op.node instanceof BoundsNode) {
                        BoundsNode node = (BoundsNode)op.node;
                        if(node.shape != null) {
                            node.shape.incrementDepth();
                        }
                    }
                }
            }

            this.releasePreviousList();
            this.previousList = this.currentList;
            this.currentList = null;
        }

    }

    /**
     * When no promoted parent list refers to this node any longer, its own lists are trimmed.
     */
    private void decrementDepth() {
        --this.recordingDepth;
        if(this.recordingDepth <= 0) {
            this.trimDisplayLists();
        }

    }

    /**
     * The light sync path. It ignores the invalidated flag, forces opacity to 1.0 after the copy
     * and uses setLayerSizeLite. layerSizeDirty stays set until a dirty sync happens while
     * previousList exists.
     */
    private void syncStagingProps() {
        this.displayProps.needsRedraw = false;
        if (this.stagingProps.dirty) {
            this.displayProps.copyFrom(this.stagingProps);
            this.displayProps.opacity = 1.0F;
            if (this.previousList != null && this.stagingProps.layerSizeDirty) {
                this.displayProps.setLayerSizeLite(this.previousList.getWidth(), this.previousList.getHeight());
                this.stagingProps.layerSizeDirty = false;
            }

            this.stagingProps.dirty = false;
        }

    }

    /**
     * Lowers each child's depth before releasing the list, so a child can trim its own lists in
     * turn, all the way down the tree.
     */
    private void releasePreviousList() {
        if (this.previousList != null) {
            int i;
            for(i = 0; i < this.previousList.size(); ++i) {
                PendingDraw op = this.previousList.get(i);
                if(op.node instanceof BoundsNode) {
                    BoundsNode node = (BoundsNode)op.node;
                    if(node.shape != null) {
                        node.shape.decrementDepth();
                    }
                }
            }

            this.previousList.release();
            this.previousList = null;
        }

    }

    /**
     * needsRedraw starts false on every call and is true only for the draw that consumes an
     * invalidate().
     */
    private void syncPropsAndList() {
        this.displayProps.needsRedraw = false;
        if (this.stagingProps.invalidated) {
            this.stagingProps.invalidated = false;
            this.displayProps.needsRedraw = true;
        }

        if (this.stagingProps.dirty) {
            this.displayProps.copyFrom(this.stagingProps);
            if (this.previousList != null && this.stagingProps.layerSizeDirty) {
                this.displayProps.setLayerSize(this.previousList.getWidth(), this.previousList.getHeight());
                this.stagingProps.layerSizeDirty = false;
            }

            this.stagingProps.dirty = false;
        }


    }

    /**
     * Uses destroy rather than release for both lists and recycles both property sets.
     */
    @Override
    protected void finalize() {
        this.released = true;
        if (this.previousList != null) {
            this.previousList.destroy();
            this.previousList = null;
        }

        if (this.currentList != null) {
            this.currentList.destroy();
            this.currentList = null;
        }

        if(this.stagingProps != null) {
            this.stagingProps.recycle();
            this.stagingProps = null;
        }

        if(this.displayProps != null) {
            this.displayProps.recycle();
            this.displayProps = null;
        }

    }


    /**
     * Marking stagingProps dirty forces the next draw to copy them again, so the layer size can
     * follow the new list. The canvas comes from a pool and must be passed to endRecording, which
     * recycles it.
     */
    public HardwareCanvas beginRecording(int width, int height) {
        GLES20RecordingCanvas canvas = GLES20RecordingCanvas.obtain(this);
        stagingProps.dirty = true;
        canvas.setViewport(width, height);
        canvas.onPreDraw(null);
        return canvas;
    }

    /**
     * Leaves stagingProps, displayProps and matrix null, so setBounds throws its RuntimeException
     * afterwards and the other setters, getters and getMatrix hit a null. Lists are released here
     * without lowering the depth of their children.
     */
    public void reset() {
        this.recordingDepth = 0;
        if (this.displayProps != null) {
            this.displayProps.recycle();
            this.displayProps = null;
        }

        if (this.stagingProps != null) {
            this.stagingProps.recycle();
            this.stagingProps = null;
        }

        this.renderer.release();
        this.name = "";
        this.view = null;
        if (this.previousList != null) {
            this.previousList.release();
            this.previousList = null;
        }

        if (this.currentList != null) {
            this.currentList.release();
            this.currentList = null;
        }

        this.matrix = null;
    }

    /**
     * Transform setters like this one call onTransformChanged and set matrixDirty. Appearance
     * setters such as setAlpha call only onPropertiesChanged.
     */
    public void setTranslationZ(float translationZ) {
        this.stagingProps.translation.z = translationZ;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
    }

    public void setLayerType(int layerType) {
        this.stagingProps.layerType = layerType;
        this.stagingProps.onPropertiesChanged();
    }

    /**
     * Builds translation, then pivot, rotation, scale and the inverse pivot, with y offsets given
     * their sign flipped. Without an explicit pivot, x and y take the centre of the bounds: width
     * 100 and height 40 give 50 and 20. Setting any pivot axis switches all three axes to the
     * stored pivot. pz is pre-scaled and the final step divides by scale.z, so the z origin stays
     * put. For pivot.z 10 and scale.z 2: pz is 20, the point 0 goes to -10, then -20, then 0.
     * scale.z must be nonzero.
     */
    public void getMatrix(Matrix matrix) {
        if (this.matrixDirty) {
            float w = this.getRight() - this.getLeft();
            float h = this.getBottom() - this.getTop();
            float px = this.hasExplicitPivot() ? this.getPivotX() : w / 2.0F;
            float py = this.hasExplicitPivot() ? this.getPivotY() : h / 2.0F;
            float pz = (this.hasExplicitPivot() ? this.stagingProps.pivot.z : 0.0F) * this.stagingProps.scale.z;
            android.opengl.Matrix.setIdentityM(matrixValues, 0);
            MatrixUtils.translate(matrixValues, this.stagingProps.translation.x, -this.stagingProps.translation.y, this.stagingProps.translation.z);
            MatrixUtils.translate(matrixValues, px, -py, pz);
            MatrixUtils.rotate(matrixValues, scratchValues, this.stagingProps.rotation);
            MatrixUtils.scale(matrixValues, this.stagingProps.scale.x, this.stagingProps.scale.y, this.stagingProps.scale.z);
            MatrixUtils.translate(matrixValues, -px, py, -pz / this.stagingProps.scale.z);
            MatrixUtils.toMatrix(matrixValues, this.matrix);
            this.matrixDirty = false;
        }

        // The cached matrix is copied into the caller's matrix, so the cache is never exposed.
        matrix.set(this.matrix);
    }

    /**
     * The order matters: the pending list must be promoted before syncing, because the layer size
     * is read from previousList.
     */
    public void drawWithProperties(RenderProperties properties) {
        applyPendingList();
        syncPropsAndList();
        this.drawDisplayList(this.previousList, properties);
    }

    /**
     * The finished list only becomes pending here; it becomes visible at the next draw. recorded
     * lets discardRecording know there is something to drop.
     */
    public void endRecording(HardwareCanvas hardwareCanvas) {
        if(!(hardwareCanvas instanceof GLES20RecordingCanvas)) {
            throw new IllegalArgumentException("Passed an invalid canvas to end!");
        } else {
            GLES20RecordingCanvas canvas = (GLES20RecordingCanvas)hardwareCanvas;
            canvas.onPostDraw();
            this.replaceList(canvas.finishRecording());
            this.renderer.onRecordingEnd();
            canvas.recycle();
            recorded = true;
        }
    }

    public void setDrawCallback(HardwareDrawCallback hardwareDrawCallback) {
        stagingProps.drawCallback = hardwareDrawCallback;
        stagingProps.onPropertiesChanged();
    }

    public void setOverlayEnabled(boolean enabled) {
        stagingProps.overlayEnabled = enabled;
        stagingProps.onPropertiesChanged();
    }

    /**
     * Guards against use after reset or finalize; the message includes the released flag.
     */
    public boolean setBounds(int left, int top, int right, int bottom) {
        if(stagingProps == null) {
            throw new RuntimeException("RenderNode StagingProperties is null :" + released);
        } else {
            stagingProps.bounds.left = left;
            stagingProps.bounds.top = top;
            stagingProps.bounds.right = right;
            stagingProps.bounds.bottom = bottom;
            stagingProps.onTransformChanged();
            matrixDirty = true;
            return true;
        }
    }

    /**
     * Accepts and ignores the paint; likewise for setClipRect, setDrawingEnabled,
     * setAnimationMatrix and setCacheEnabled.
     */
    public boolean setPaint(Paint paint) {
        return true;
    }

    public boolean setClipRect(Rect clipRect) {
        return true;
    }

    public float getLeft() {
        return stagingProps.bounds.left;
    }

    public Renderer getRenderer() {
        return this.renderer;
    }

    public void setTranslationX(float translationX) {
        stagingProps.translation.x = translationX;
        stagingProps.onTransformChanged();
        matrixDirty = true;
    }

    /**
     * Inverts in place; the boolean result of invert is not checked.
     */
    public void getInverseMatrix(Matrix matrix) {
        this.getMatrix(matrix);
        matrix.invert(matrix);
    }

    /**
     * The same sequence as drawWithProperties, using the light sync and the flat draw.
     */
    public void drawWithPropertiesLite(RenderProperties properties) {
        applyPendingList();

        syncStagingProps();
        this.drawDisplayListFlat(this.previousList, properties);
    }

    /**
     * Reports a change, and marks properties changed, only when the flags actually differ.
     */
    public boolean setStyleFlags(int styleFlags) {
        boolean changed = false;
        if(this.stagingProps.styleFlags != styleFlags) {
            this.stagingProps.styleFlags = styleFlags;
            this.stagingProps.onPropertiesChanged();
            changed = true;
        }

        return changed;
    }

    public boolean setLayerEnabled(boolean enable) {
        this.layerEnabled = enable;
        return true;
    }

    public float getRight() {
        return this.stagingProps.bounds.right;
    }

    public GLView getView() {
        return this.view;
    }

    public void setTranslationY(float translationY) {
        this.stagingProps.translation.y = translationY;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
    }

    public boolean setLeft(int left) {
        this.stagingProps.bounds.left = left;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    /**
     * Returns -1 when the first entry has the higher Z, so the sort is descending.
     */
    static class ZComparator implements Comparator<ZEntry> {
        ZComparator() {
        }

        public int compareByZ(RenderNode.ZEntry first, RenderNode.ZEntry second) {
            return first.zOrder > second.zOrder?-1:(first.zOrder < second.zOrder?1:0);
        }

        @Override
        public int compare(RenderNode.ZEntry first, RenderNode.ZEntry second) {
            return this.compareByZ(first, second);
        }
    }

    /**
     * Pooled so that sorting does not allocate one entry per op on every frame; clear drops the op
     * reference before the entry is pooled.
     */
    static class ZEntry {
        public PendingDraw drawOp;
        public float zOrder;
        private static ZEntryPool pool = new RenderNode.ZEntryPool();

        ZEntry() {
        }

        public static void recycle(ZEntry entry) {
            entry.clear();
            pool.release(entry);
        }

        public static ZEntry obtain() {
            return (ZEntry)pool.obtain();
        }

        public void clear() {
            this.drawOp = null;
            this.zOrder = 0.0F;
        }
    }

    static class ZEntryPool extends ObjectPool {
        ZEntryPool() {
        }

        @Override
        public Object create() {
            return this.newEntry();
        }

        public ZEntry newEntry() {
            return new ZEntry();
        }
    }
    /**
     * Stores a fresh 16-float copy, or clears it on null. It flags both property and transform
     * changes but leaves matrixDirty alone.
     */
    public boolean setMatrix(Matrix matrix) {
        this.stagingProps.matrix = matrix == null?null:MatrixUtils.toArray(matrix, new float[16]);
        this.stagingProps.onPropertiesChanged();
        this.stagingProps.onTransformChanged();
        return true;
    }

    public boolean setDrawingEnabled(boolean enabled) {
        return true;
    }

    public float getTop() {
        return this.stagingProps.bounds.top;
    }

    /**
     * Recurses into children first. This node's previousList is dropped only when a newer list is
     * pending, so the list being drawn survives a trim if nothing has replaced it.
     */
    public final void trimDisplayLists() {
        if(this.previousList != null) {
            int i;
            for(i = 0; i < this.previousList.size(); ++i) {
                PendingDraw op = this.previousList.get(i);
                if(op.node instanceof BoundsNode) {
                    BoundsNode node = (BoundsNode)op.node;
                    if(node.shape != null) {
                        node.shape.trimDisplayLists();
                    }
                }
            }

            if(this.listPending) {
                this.releasePreviousList();
            }
        }

    }

    public void setRotationX(float rotationX) {
        this.stagingProps.rotation.x = rotationX;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
    }

    public boolean setTop(int top) {
        this.stagingProps.bounds.top = top;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public boolean setAnimationMatrix(Matrix matrix) {
        return true;
    }

    public boolean setCacheEnabled(boolean enabled) {
        return true;
    }

    public float getPivotX() {
        return this.stagingProps.pivot.x;
    }

    public DisplayList getPreviousList() {
        return this.previousList;
    }

    public void setRotationY(float rotationY) {
        this.stagingProps.rotation.y = rotationY;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
    }

    public boolean setRight(int right) {
        this.stagingProps.bounds.right = right;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public float getBottom() {
        return this.stagingProps.bounds.bottom;
    }

    public DisplayList getCurrentList() {
        return this.currentList;
    }

    public void setAlpha(float alpha) {
        this.stagingProps.alpha = alpha;
        this.stagingProps.onPropertiesChanged();
    }

    public boolean setBottom(int bottom) {
        this.stagingProps.bounds.bottom = bottom;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public float getPivotZ() {
        return this.stagingProps.pivot.z;
    }

    public RenderProperties getDisplayProps() {
        return this.displayProps;
    }

    public void setElevation(float elevation) {
        this.stagingProps.elevation = elevation;
        this.stagingProps.onPropertiesChanged();
    }

    /**
     * Moves both edges, so the width is kept: left 10 and right 60 with offset 5 become 15 and 65.
     */
    public boolean offsetLeftAndRight(int offset) {
        this.stagingProps.bounds.left += offset;
        this.stagingProps.bounds.right += offset;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public float getStubFloat() {
        return 0.0F;
    }

    /**
     * Passes null, which goes straight to list.setProperties.
     */
    public void drawWithDefaults() {
        this.drawWithProperties(null);
    }

    public void setSkewX(float skewX) {
        this.stagingProps.skewX = skewX;
        this.stagingProps.onPropertiesChanged();
    }

    public boolean offsetTopAndBottom(int offset) {
        this.stagingProps.bounds.top += offset;
        this.stagingProps.bounds.bottom += offset;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public boolean hasExplicitPivot() {
        return this.stagingProps.isPivotSet();
    }

    /**
     * Does nothing unless endRecording has run since the last discard.
     */
    public void discardRecording() {
        if(recorded) {
            replaceList(null);
            recorded = false;
        }
    }

    public float getAlpha() {
        return this.stagingProps.alpha;
    }

    public void setSkewY(float skewY) {
        this.stagingProps.skewY = skewY;
        this.stagingProps.onPropertiesChanged();
    }

    public boolean setScaleX(float scaleX) {
        this.stagingProps.scale.x = scaleX;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public float getElevation() {
        return this.stagingProps.elevation;
    }

    /**
     * Clamps only the upper bound: 1.5 becomes 1.0, while negative values pass through unchanged.
     */
    public boolean setOpacity(float opacity) {
        if(opacity > 1.0F) {
            opacity = 1.0F;
        }

        this.stagingProps.opacity = opacity;
        this.stagingProps.onPropertiesChanged();
        return true;
    }

    public boolean isLayerEnabled() {
        return this.layerEnabled;
    }

    public float getSkewX() {
        return this.stagingProps.skewX;
    }

    public boolean setScaleY(float scaleY) {
        this.stagingProps.scale.y = scaleY;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public boolean setRotationZ(float rotationZ) {
        this.stagingProps.rotation.z = rotationZ;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public float getSkewY() {
        return this.stagingProps.skewY;
    }

    public boolean setDimAmount(float dimAmount) {
        this.stagingProps.dimAmount = dimAmount;
        this.stagingProps.onPropertiesChanged();
        return true;
    }

    public int getLayerType() {
        return this.stagingProps.layerType;
    }

    public boolean isOverlayEnabled() {
        return this.stagingProps.overlayEnabled;
    }

    public boolean setScaleZ(float scaleZ) {
        this.stagingProps.scale.z = scaleZ;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public float getPivotY() {
        return this.stagingProps.pivot.y;
    }

    public boolean isRecorded() {
        return this.recorded;
    }

    public boolean setPivotX(float pivotX) {
        this.stagingProps.pivot.x = pivotX;
        this.stagingProps.pivotSet = true;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    /**
     * Checks only translation, rotation and scale. Pivot cannot matter when rotation is 0 and
     * scale is 1, and skew and the stored matrix are not consulted.
     */
    public boolean isIdentity() {
        return this.stagingProps.translation.x == 0.0F && this.stagingProps.translation.y == 0.0F &&
                this.stagingProps.translation.z == 0.0F && this.stagingProps.rotation.x == 0.0F &&
                this.stagingProps.rotation.y == 0.0F && this.stagingProps.rotation.z == 0.0F &&
                this.stagingProps.scale.x == 1.0F && this.stagingProps.scale.y == 1.0F &&
                this.stagingProps.scale.z == 1.0F;
    }

    public boolean setPivotY(float pivotY) {
        this.stagingProps.pivot.y = pivotY;
        this.stagingProps.pivotSet = true;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public float getScaleY() {
        return this.stagingProps.scale.y;
    }

    /**
     * Only sets the flag. syncPropsAndList turns it into needsRedraw for one draw; the light path
     * ignores it.
     */
    public void invalidate() {
        this.stagingProps.invalidated = true;
    }

    public boolean setPivotZ(float pivotZ) {
        this.stagingProps.pivot.z = pivotZ;
        this.stagingProps.pivotSet = true;
        this.stagingProps.onTransformChanged();
        this.matrixDirty = true;
        return true;
    }

    public float getScaleZ() {
        return this.stagingProps.scale.z;
    }

    public float getRotationX() {
        return this.stagingProps.rotation.x;
    }

    public float getRotationY() {
        return this.stagingProps.rotation.y;
    }

    public float getDimAmount() {
        return this.stagingProps.dimAmount;
    }

    public float getRotationZ() {
        return this.stagingProps.rotation.z;
    }

    public float getTranslationZ() {
        return this.stagingProps.translation.z;
    }

    public float getTranslationX() {
        return this.stagingProps.translation.x;
    }

    public float getTranslationY() {
        return this.stagingProps.translation.y;
    }

    public float getScaleX() {
        return this.stagingProps.scale.x;
    }
}
