/*
 * Places children by relative rules in one measure pass. Children are first ordered so anchors
 * come before the views that name them. Each child then gets a start and an end edge per axis from
 * its rules, is measured between them, and has its final box stored in its LayoutParams. onLayout
 * only applies those boxes, so it depends on a measure over the same children. Both axes share one
 * piece of code: in rules, margins, padding and box, the start entry is at a and the end entry at
 * a + 2.
 */
package com.cmcm.gl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.GLViewGroup;

import java.util.ArrayList;

/**
 * Stand-in for a GL-drawn relative layout: a plain counterpart of android.widget.RelativeLayout
 * for the rules toLeftOf, toRightOf, above, below, alignParentLeft/Top/Right/Bottom and
 * centerInParent/Horizontal/Vertical. Anchors are placed before the views that name them; a
 * missing or GONE anchor leaves its rule unapplied.
 */
public class GLRelativeLayout extends GLViewGroup {
    public static final int TRUE = -1;
    public static final int LEFT_OF = 0;
    public static final int RIGHT_OF = 1;
    public static final int ABOVE = 2;
    public static final int BELOW = 3;
    public static final int ALIGN_PARENT_LEFT = 9;
    public static final int ALIGN_PARENT_TOP = 10;
    public static final int ALIGN_PARENT_RIGHT = 11;
    public static final int ALIGN_PARENT_BOTTOM = 12;
    public static final int CENTER_IN_PARENT = 13;
    public static final int CENTER_HORIZONTAL = 14;
    public static final int CENTER_VERTICAL = 15;
    private static final int NOT_SET = Integer.MIN_VALUE;

    public GLRelativeLayout(Context context) {
        super(context);
    }

    public GLRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each child gets its edges on both axes (axis 0 horizontal, 1 vertical) from its rules, is
     * measured between them and placed. Without an exact spec the layout wraps its children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] specs = {widthMeasureSpec, heightMeasureSpec};
        int[] mySize = new int[2];
        int[] size = new int[2];
        int[] padding = {paddingLeft, paddingTop, paddingRight, paddingBottom};
        for (int a = 0; a < 2; a++) {
            // -1 stands for an unknown own size; alignParentRight/Bottom and centring are then
            // skipped, and children are measured unspecified.
            mySize[a] = MeasureSpec.getMode(specs[a]) == MeasureSpec.UNSPECIFIED ? -1 : MeasureSpec.getSize(specs[a]);
        }
        ArrayList<GLView> order = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            addInOrder(getChildAt(i), order);
        }
        for (GLView child : order) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int[] m = lp.margins();
            int[] childSpecs = new int[2];
            for (int a = 0; a < 2; a++) {
                int start = NOT_SET;
                int end = NOT_SET;
                // On axis a, LEFT_OF + 2a means toLeftOf horizontally and above vertically, while
                // RIGHT_OF + 2a means toRightOf or below.
                LayoutParams anchor = anchorParams(lp.rules[LEFT_OF + 2 * a]);
                if (anchor != null) {
                    // The end edge sits before the anchor's start margin and this view's end
                    // margin; e.g. anchor left 100, its leftMargin 8 and own rightMargin 4 give
                    // end 88.
                    end = anchor.box[a] - anchor.margins()[a] - m[a + 2];
                }
                anchor = anchorParams(lp.rules[RIGHT_OF + 2 * a]);
                if (anchor != null) {
                    start = anchor.box[a + 2] + anchor.margins()[a + 2] + m[a];
                }
                // Parent alignment overrides an anchor on the same edge because it is applied
                // afterwards.
                if (lp.rules[ALIGN_PARENT_LEFT + a] != 0) {
                    start = padding[a] + m[a];
                }
                if (lp.rules[ALIGN_PARENT_RIGHT + a] != 0 && mySize[a] >= 0) {
                    end = mySize[a] - padding[a + 2] - m[a + 2];
                }
                // Edges still NOT_SET are stored as such; the loop after measure fills in the
                // missing ones from the measured size.
                lp.box[a] = start;
                lp.box[a + 2] = end;
                childSpecs[a] = childSpec(start, end, a == 0 ? lp.width : lp.height,
                        padding[a] + m[a], mySize[a] - padding[a + 2] - m[a + 2], mySize[a]);
            }
            child.measure(childSpecs[0], childSpecs[1]);
            for (int a = 0; a < 2; a++) {
                int measured = a == 0 ? child.getMeasuredWidth() : child.getMeasuredHeight();
                boolean center = lp.rules[CENTER_IN_PARENT] != 0 || lp.rules[CENTER_HORIZONTAL + a] != 0;
                // With only the end edge fixed, the child is aligned to it; e.g. end 88 and width
                // 30 give start 58.
                if (lp.box[a] == NOT_SET && lp.box[a + 2] != NOT_SET) {
                    lp.box[a] = lp.box[a + 2] - measured;
                } else if (lp.box[a] == NOT_SET) {
                    // With no edge fixed, the child is centred in the whole size when asked and
                    // the size is known (300 wide, child 100, start 100); otherwise it starts at
                    // padding plus margin.
                    lp.box[a] = center && mySize[a] >= 0 ? (mySize[a] - measured) / 2 : padding[a] + m[a];
                }
                // The end is always recomputed from the measured size, so it replaces an end edge
                // set by a rule.
                lp.box[a + 2] = lp.box[a] + measured;
                // Tracks the furthest end edge plus its end margin; start padding is already
                // inside the boxes, so only end padding is added below.
                size[a] = Math.max(size[a], lp.box[a + 2] + m[a + 2]);
            }
        }
        setMeasuredDimension(resolveSize(size[0] + paddingRight, widthMeasureSpec),
                resolveSize(size[1] + paddingBottom, heightMeasureSpec));
    }

    /**
     * Depth first, so every anchor precedes the views placed against it. The child holds its
     * slot while its anchors are added, which ends a circular chain.
     */
    private void addInOrder(GLView child, ArrayList<GLView> order) {
        // A null anchor, a GONE child or one already in the list ends the recursion; the last case
        // also stops cycles.
        if (child == null || child.getVisibility() == GONE || order.contains(child)) {
            return;
        }
        // Holding the slot marks the child as visited, so an anchor that points back to it returns
        // at once.
        order.add(child);
        int[] rules = ((LayoutParams) child.getLayoutParams()).rules;
        // Only the four anchor verbs create dependencies; parent alignment and centring do not.
        for (int verb = LEFT_OF; verb <= BELOW; verb++) {
            addInOrder(anchorView(rules[verb]), order);
        }
        // Moving the child to the end puts it after every anchor added meanwhile; e.g. A toRightOf
        // B gives [A, B] inside the recursion and then [B, A].
        order.remove(child);
        order.add(child);
    }

    private GLView anchorView(int id) {
        // Id 0 means no anchor and matches nothing, and the first non-GONE child with the id wins.
        for (int i = 0; id != 0 && i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id && getChildAt(i).getVisibility() != GONE) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private LayoutParams anchorParams(int id) {
        GLView anchor = anchorView(id);
        return anchor == null ? null : (LayoutParams) anchor.getLayoutParams();
    }

    /**
     * As RelativeLayout's child spec: exact between two set edges, otherwise the layout size in
     * the space from the set edge (or the padding) to the other one.
     */
    private static int childSpec(int start, int end, int childSize, int minStart, int maxEnd, int mySize) {
        // The space between the set edges, or from a set edge to the padded limit, clamped at 0.
        int available = Math.max(0, (end == NOT_SET ? maxEnd : end) - (start == NOT_SET ? minStart : start));
        if (start != NOT_SET && end != NOT_SET) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        }
        // An explicit size in pixels is used exactly when fewer than two edges are set.
        if (childSize >= 0) {
            return MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
        }
        if (mySize < 0) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // MATCH_PARENT fills the available space exactly, while WRAP_CONTENT may use up to it.
        return MeasureSpec.makeMeasureSpec(available,
                childSize == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            GLView child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int[] box = ((LayoutParams) child.getLayoutParams()).box;
                child.layout(box[0], box[1], box[2], box[3]);
            }
        }
    }

    /** Children without params wrap their content, as in RelativeLayout. */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Margins plus the placement rules, as RelativeLayout.LayoutParams: rules[verb] holds an
     * anchor id, or TRUE.
     */
    public static class LayoutParams extends MarginLayoutParams {
        /** layout_toLeftOf, toRightOf, above, below (verbs 0-3), alignParentLeft to centerVertical (9-15). */
        private static final int[] RULE_ATTRS = {android.R.attr.layout_toLeftOf,
                android.R.attr.layout_toRightOf, android.R.attr.layout_above, android.R.attr.layout_below,
                android.R.attr.layout_alignParentLeft, android.R.attr.layout_alignParentTop,
                android.R.attr.layout_alignParentRight, android.R.attr.layout_alignParentBottom,
                android.R.attr.layout_centerInParent, android.R.attr.layout_centerHorizontal,
                android.R.attr.layout_centerVertical};

        final int[] rules = new int[CENTER_VERTICAL + 1];
        /** Left, top, right, bottom worked out by the last measure. */
        final int[] box = new int[4];

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, RULE_ATTRS);
            for (int i = 0; i < RULE_ATTRS.length; i++) {
                // Entries 0 to 3 of RULE_ATTRS line up with verbs 0 to 3 and hold anchor ids; the
                // booleans at 4 to 10 map to verbs 9 to 15, e.g. i = 4 gives 4 + 9 - 3 - 1 = 9,
                // alignParentLeft.
                if (i <= BELOW) {
                    rules[i] = a.getResourceId(i, 0);
                } else if (a.getBoolean(i, false)) {
                    rules[i + ALIGN_PARENT_LEFT - BELOW - 1] = TRUE;
                }
            }
            a.recycle();
        }

        public void addRule(int verb) {
            rules[verb] = TRUE;
        }

        public void addRule(int verb, int anchor) {
            rules[verb] = anchor;
        }

        /**
         * Returns a fresh array in the same start/end order as box, so a + 2 reaches the end
         * margin on either axis.
         */
        int[] margins() {
            return new int[] {leftMargin, topMargin, rightMargin, bottomMargin};
        }
    }
}
