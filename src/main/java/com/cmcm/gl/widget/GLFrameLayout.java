/*
 * Lays children over one another. Measure finds the largest child box including margins and adds
 * padding. Layout then places each non-GONE child inside the padded area by the horizontal and
 * vertical bits of its layout_gravity. Children are measured independently, so none takes space
 * from another.
 */
package com.cmcm.gl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;

import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.GLViewGroup;

/**
 * Stand-in for a GL-drawn frame layout: a plain counterpart of android.widget.FrameLayout that
 * stacks its children inside its padding, each placed by its margins and layout_gravity (top-left
 * when unset).
 */
public class GLFrameLayout extends GLViewGroup {

    public GLFrameLayout(Context context) {
        super(context);
    }

    public GLFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sizes to the largest child with its margins, plus padding, unless the spec is exact. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            GLView child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Both used sizes are 0, so each child may take the whole padded area, since
                // children overlap rather than share space.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }
        // resolveSize keeps an EXACTLY size, caps the wanted size by an AT_MOST size, and uses the
        // wanted size as is when the spec is unspecified.
        setMeasuredDimension(resolveSize(maxWidth + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(maxHeight + paddingTop + paddingBottom, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child bounds are in this view's own coordinates, so left and top are subtracted out;
        // e.g. left 50, right 250 and padding 10 give a content area from 10 to 240.
        int parentLeft = paddingLeft;
        int parentRight = right - left - paddingRight;
        int parentTop = paddingTop;
        int parentBottom = bottom - top - paddingBottom;
        for (int i = 0; i < getChildCount(); i++) {
            GLView child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int childLeft;
            // An unset gravity of -1 leaves all three mask bits set (7), which matches neither
            // case, so the child falls to the left; END shares RIGHT's low bits and lands on the
            // right, while START lands on the left.
            switch (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    // The child is centred in the content area and then shifted by the margin
                    // difference; e.g. area 10 to 110, width 40 and no margins give 10 + 30 = 40.
                    childLeft = parentLeft + (parentRight - parentLeft - width) / 2
                            + lp.leftMargin - lp.rightMargin;
                    break;
                case Gravity.RIGHT:
                    childLeft = parentRight - width - lp.rightMargin;
                    break;
                default:
                    childLeft = parentLeft + lp.leftMargin;
            }
            int childTop;
            // The same scheme runs vertically: -1 masked gives 0x70, which is neither
            // CENTER_VERTICAL nor BOTTOM, so an unset gravity means top.
            switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    childTop = parentTop + (parentBottom - parentTop - height) / 2
                            + lp.topMargin - lp.bottomMargin;
                    break;
                case Gravity.BOTTOM:
                    childTop = parentBottom - height - lp.bottomMargin;
                    break;
                default:
                    childTop = parentTop + lp.topMargin;
            }
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
        }
    }

    /** Children without params fill the frame, as in FrameLayout. */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /** Margins plus layout_gravity (-1 when unset), as FrameLayout.LayoutParams. */
    public static class LayoutParams extends MarginLayoutParams {
        public int gravity = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.layout_gravity});
            gravity = a.getInt(0, -1);
            a.recycle();
        }
    }
}
