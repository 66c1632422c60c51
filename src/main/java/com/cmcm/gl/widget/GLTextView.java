/*
 * Draws a single line of text with an optional drawable beneath it. The paint carries size, colour
 * and typeface, so setters that change the text's extent request a layout, while colour and
 * gravity changes only redraw. Measure stacks the font's line height over the bottom drawable's
 * bounds. Draw centres the drawable at the bottom of the padded area and places the text by
 * gravity in the space left above it.
 */
package com.cmcm.gl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.cmcm.gl.view.GLView;

/**
 * Stand-in for a GL-drawn text view: a plain counterpart of android.widget.TextView for one line
 * of text placed by gravity, with a drawable below it (android:text, textSize, textColor,
 * gravity).
 */
public class GLTextView extends GLView {
    /** android:textSize, textColor, gravity, text (ascending). */
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor,
            android.R.attr.gravity, android.R.attr.text};

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private int gravity = Gravity.TOP | Gravity.START;
    private Drawable bottomDrawable;

    public GLTextView(Context context) {
        this(context, null);
    }

    public GLTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** Black 15sp text unless the attributes say otherwise. */
    public GLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Values come from the attribute set first, then from the style the defStyle theme
        // attribute points to.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
        // The default of 15sp is converted with the display's scaled density, so it follows the
        // user's font size setting.
        paint.setTextSize(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                context.getResources().getDisplayMetrics())));
        paint.setColor(a.getColor(1, Color.BLACK));
        gravity = a.getInt(2, gravity);
        // Absent text comes back as null and ends up as empty text.
        setText(a.getText(3));
        a.recycle();
    }

    public CharSequence getText() {
        return text;
    }

    /** Null is taken as empty text. */
    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        requestLayout();
    }

    public TextPaint getPaint() {
        return paint;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** The size in the given TypedValue unit. */
    public void setTextSize(int unit, float size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
        // E.g. unit SP and size 15 at a scaled density of 2 give 30 px; a layout is requested
        // because the text's extent changes.
        requestLayout();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        requestLayout();
    }

    public void setTextScaleX(float scaleX) {
        paint.setTextScaleX(scaleX);
        requestLayout();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    /**
     * Only the bottom drawable, the one callers set, is shown: centred under the text, at the
     * bounds' size.
     */
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // The drawable adds size only through bounds the caller has set, so a drawable with empty
        // bounds adds nothing.
        bottomDrawable = bottom;
        requestLayout();
    }

    /**
     * Without an exact size: the wider of the text and the bottom drawable, by the text height
     * plus the drawable's, with the padding; as a TextView, at least the background's minimum size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        Rect icon = bottomDrawable == null ? new Rect() : bottomDrawable.getBounds();
        Drawable background = getBackground();
        // The text width is rounded up to whole pixels, and the drawable counts by its bounds, not
        // its intrinsic size.
        int width = Math.max((int) Math.ceil(paint.measureText(text, 0, text.length())), icon.width());
        // Empty text adds no line height, so a view with only a drawable is as tall as the
        // drawable; ascent is negative, so descent minus ascent is the line height.
        int height = (text.length() == 0 ? 0 : metrics.descent - metrics.ascent) + icon.height();
        setMeasuredDimension(resolveSize(Math.max(width + paddingLeft + paddingRight,
                background == null ? 0 : background.getMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height + paddingTop + paddingBottom,
                background == null ? 0 : background.getMinimumHeight()), heightMeasureSpec));
    }

    /** The text is placed by gravity in the space above the bottom drawable. */
    @Override
    protected void onDraw(Canvas canvas) {
        int l = paddingLeft;
        int t = paddingTop;
        int r = getWidth() - paddingRight;
        int b = getHeight() - paddingBottom;
        if (bottomDrawable != null) {
            // The text area's bottom moves up by the drawable's height and the drawable is drawn
            // there, centred; e.g. l 0, r 100 and a drawable 20 wide give x 40.
            b -= bottomDrawable.getBounds().height();
            // Saved and restored so the translation does not shift the text drawn afterwards.
            canvas.save();
            canvas.translate((l + r - bottomDrawable.getBounds().width()) / 2, b);
            bottomDrawable.draw(canvas);
            canvas.restore();
        }
        if (text.length() == 0) {
            return;
        }
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        float textWidth = paint.measureText(text, 0, text.length());
        float x;
        // getAbsoluteGravity with direction 0, left to right, turns START into LEFT and END into
        // RIGHT before masking.
        switch (Gravity.getAbsoluteGravity(gravity, 0) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                x = l + (r - l - textWidth) / 2;
                break;
            case Gravity.RIGHT:
                x = r - textWidth;
                break;
            default:
                x = l;
        }
        int baseline;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                // Centres the line box in the text area and turns its top into a baseline; e.g. t
                // 0, b 40, ascent -16, descent 4 give 0 + 10 + 16 = 26.
                baseline = t + (b - t - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
                break;
            case Gravity.BOTTOM:
                baseline = b - metrics.descent;
                break;
            default:
                // Subtracting the negative ascent puts the tallest glyphs at the top edge.
                baseline = t - metrics.ascent;
        }
        canvas.drawText(text, 0, text.length(), x, baseline, paint);
    }
}
