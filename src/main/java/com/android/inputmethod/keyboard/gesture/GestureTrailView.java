package com.android.inputmethod.keyboard.gesture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseArray;

import com.android.inputmethod.keyboard.PointerEvent;
import com.android.inputmethod.theme.ThemeTypedArray;

/**
 * Draws each pointer's trail into an offscreen bitmap and copies only the changed area to the
 * view. As a Runnable it reschedules its own invalidation while trails still change.
 */
public final class GestureTrailView extends GestureTrailRenderer implements Runnable {
    /**
     * Keyed by pointer id. addPoint and drawTrails both access it only while holding its own lock.
     */
    private final SparseArray<GesturePath> trailsByPointer = new SparseArray<>();

    private final Paint paint;
    private final GestureTrailStyle style;

    // The main target bitmap of this view for storing gesture trails.
    private final Canvas canvas = new Canvas();
    private Bitmap bitmap;
    private int bitmapWidth, bitmapHeight;
    // The y offset between this view top and keyboard top.
    private int offsetY;
    // The source rectangle in the bitmap, shifted by the y offset.
    private final Rect tempRect = new Rect();
    // The rectangle that bounds all currently drawn trails.
    private final Rect dirtyRect = new Rect();
    // A temporary rectangle that bounds for currently drawn trail.
    private final Rect trailRect = new Rect();

    private final Handler handler = new Handler();

    public GestureTrailView(final ThemeTypedArray keyboardAttr) {
        super();
        this.style = new GestureTrailStyle(keyboardAttr);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // SRC replaces pixels instead of blending, so the transparent fill in drawTrails really
        // erases the previous frame's trails.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint;
    }

    private boolean drawTrails(final Canvas canvas, final Paint paint, final Rect dirtyRect) {
        boolean needsUpdate = false;
        // Erase last frame's area first, then rebuild dirtyRect as the union of this frame's trail
        // bounds.
        if (!dirtyRect.isEmpty()) {
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(dirtyRect, paint);
        }
        dirtyRect.setEmpty();
        synchronized (trailsByPointer) {
            final int N = trailsByPointer.size();
            for (int index = 0; index < N; index++) {
                final GesturePath trail = trailsByPointer.valueAt(index);
                // True if any trail reports that it still needs another frame.
                needsUpdate |= trail.draw(canvas, paint, trailRect, style);
                dirtyRect.union(trailRect);
            }
        }
        return needsUpdate;
    }

    private void releaseBitmap() {
        canvas.setBitmap(null);
        // Clearing the matrix drops the earlier translation, so a new bitmap gets exactly one
        // offsetY shift.
        canvas.setMatrix(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Recreated only when the size changed. The translation places keyboard coordinates below the
     * extra band at the top of the bitmap.
     */
    private void ensureBitmap() {
        if (bitmap == null
                || bitmap.getWidth() != bitmapWidth
                || bitmap.getHeight() != bitmapHeight) {
            releaseBitmap();
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            canvas.translate(0, offsetY);
        }
    }

    /*
     * Invalidates the drawing; posted through the handler while trails are still updating.
     */
    @Override
    public void run() {
        invalidate();
    }

    /*
     * Render the trails from the pointers that stored their positions into the view canvas.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        // A trail view not yet given a size has nothing to draw (and no bitmap can be 0x0).
        if (!isEnabled() || bitmapWidth == 0 || bitmapHeight == 0) return;
        // draw trails into the offscreen bitmap, then copy the dirty area to the target canvas
        ensureBitmap();
        // removeCallbacks first keeps at most one pending redraw.
        if (drawTrails(this.canvas, paint, dirtyRect)) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, style.updateInterval);
        }
        if (!dirtyRect.isEmpty()) {
            // dirtyRect is in keyboard coordinates, while bitmap content is shifted down by
            // offsetY. Only the source rect is offset: with offsetY 100, a trail at y=50 is read
            // from bitmap y=150.
            tempRect.set(dirtyRect);
            tempRect.offset(0, offsetY);
            canvas.drawBitmap(bitmap, tempRect, dirtyRect, null);
        }
    }

    /*
     * Adds the pointer's current position to the trail of that pointer.
     */
    public void addPoint(final PointerEvent e) {
        if (!isEnabled()) return;
        GesturePath trail;
        // find or create the trail of this pointer
        synchronized (trailsByPointer) {
            trail = trailsByPointer.get(e.pointerId);
            if (trail == null) {
                trail = new GesturePath();
                trailsByPointer.put(e.pointerId, trail);
            }
        }
        // The point is added outside the lock. Only the lookup and insertion need it.
        trail.addPoint(e.getX(), e.getY(), e.down);
        invalidate();
    }

    @Override
    public void setBounds(final int[] boundsXYWH, final int width, final int height) {
        super.setBounds(boundsXYWH, width, height);
        // The bitmap is taller than the keyboard by a quarter of its height, which lies above
        // the keyboard top.
        offsetY = (int)(height * 0.25f);
        bitmapWidth = width;
        bitmapHeight = offsetY + height;
    }

    @Override
    public void onRelease() {
        releaseBitmap();
    }
}
