/*
 * Draws one drawable in the padded content area. Measure asks for the drawable's intrinsic size.
 * Each draw rebuilds a matrix from the scale type that maps the drawable's intrinsic bounds onto
 * the content box, and applies it under a save so later drawing is unaffected. Changing the
 * drawable triggers a relayout because it changes the wanted size, while changing the scale type
 * or matrix only redraws.
 */
package com.cmcm.gl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.cmcm.gl.view.GLView;

/**
 * Stand-in for a GL-drawn image view: a plain counterpart of android.widget.ImageView that
 * sizes to its drawable and fits it to its bounds by the scale type (android:src, scaleType).
 */
public class GLImageView extends GLView {

    /** The scale types of ImageView that callers use, in the order of the scaleType attribute's values. */
    public enum ScaleType {
        /**
         * The order matters twice: the scaleType attribute's integer indexes values(), and onDraw
         * maps FIT_START, FIT_CENTER and FIT_END by ordinal minus one onto Matrix.ScaleToFit
         * START, CENTER and END.
         */
        MATRIX, FIT_XY, FIT_START, FIT_CENTER, FIT_END
    }

    /** android:src, scaleType (ascending). */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.scaleType};

    private Drawable drawable;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    /**
     * Holds a copy of the caller's matrix made by Matrix.set, so later changes to the caller's
     * object have no effect until setImageMatrix is called again.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Rebuilt at every draw and reset first, so no earlier scale type carries into the next frame.
     */
    private final Matrix drawMatrix = new Matrix();

    public GLImageView(Context context) {
        super(context);
    }

    public GLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        drawable = a.getDrawable(0);
        // Returns -1 when the attribute is absent, which keeps FIT_CENTER.
        int index = a.getInt(1, -1);
        if (index >= 0) {
            scaleType = ScaleType.values()[index];
        }
        a.recycle();
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setImageDrawable(Drawable drawable) {
        this.drawable = drawable;
        requestLayout();
    }

    /** A resource id of 0 clears the image. */
    public void setImageResource(int resId) {
        setImageDrawable(resId == 0 ? null : getContext().getDrawable(resId));
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        invalidate();
    }

    /** Used only with ScaleType.MATRIX. */
    public void setImageMatrix(Matrix imageMatrix) {
        matrix.set(imageMatrix);
        invalidate();
    }

    /** Without an exact size, the drawable's intrinsic size plus padding. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Drawables without an intrinsic size report -1, which is clamped to 0 here.
        int w = drawable == null ? 0 : Math.max(0, drawable.getIntrinsicWidth());
        int h = drawable == null ? 0 : Math.max(0, drawable.getIntrinsicHeight());
        setMeasuredDimension(resolveSize(w + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(h + paddingTop + paddingBottom, heightMeasureSpec));
    }

    /**
     * Sets the drawable's bounds and concatenates the draw matrix of the scale type, as
     * ImageView.configureBounds does, inside the padding.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        int vw = getWidth() - paddingLeft - paddingRight;
        int vh = getHeight() - paddingTop - paddingBottom;
        drawMatrix.reset();
        // Without an intrinsic size, or with FIT_XY, the drawable is stretched to the content box
        // and drawn with the identity matrix.
        if (dw <= 0 || dh <= 0 || scaleType == ScaleType.FIT_XY) {
            drawable.setBounds(0, 0, vw, vh);
        } else {
            drawable.setBounds(0, 0, dw, dh);
            if (scaleType == ScaleType.MATRIX) {
                drawMatrix.set(matrix);
            } else {
                // E.g. a 100x50 drawable in a 200x200 box with FIT_CENTER is scaled by 2 to
                // 200x100 and moved down 50 to centre it.
                drawMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, vw, vh),
                        Matrix.ScaleToFit.values()[scaleType.ordinal() - 1]);
            }
        }
        int saveCount = canvas.save();
        canvas.translate(paddingLeft, paddingTop);
        canvas.concat(drawMatrix);
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
