/*
 * Robolectric tests that pin the GL widgets' measuring, layout and drawing to numbers worked out
 * from padding, margins, gravity, rules and scale types. The layout tests measure and lay out a
 * tree through layoutAt and compare the child bounds it returns. The image and text tests pass an
 * anonymous Canvas subclass to draw, so the matrix or text position the widget hands the canvas
 * can be read back without rendering.
 */
package com.cmcm.gl.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.view.Gravity;
import android.view.View.MeasureSpec;

import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.GLViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLWidgetTest {
    private static final int MATCH = GLViewGroup.LayoutParams.MATCH_PARENT;
    private static final int UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Measures with EXACTLY specs and lays out at the origin, then returns each child's left, top,
     * right and bottom in argument order, four ints per child, so the expected arrays read in
     * groups of four.
     */
    private static int[] layoutAt(GLView view, int width, int height, GLView... children) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        int[] bounds = new int[children.length * 4];
        for (int i = 0; i < children.length; i++) {
            int[] b = {children[i].getLeft(), children[i].getTop(), children[i].getRight(), children[i].getBottom()};
            System.arraycopy(b, 0, bounds, i * 4, 4);
        }
        return bounds;
    }

    private GLView child(GLViewGroup parent, int id, GLViewGroup.LayoutParams params) {
        GLView view = new GLView(context);
        view.setId(id);
        parent.addView(view, params);
        return view;
    }

    private static GLFrameLayout.LayoutParams frameParams(int w, int h, int gravity, int l, int t, int r, int b) {
        GLFrameLayout.LayoutParams params = new GLFrameLayout.LayoutParams(w, h);
        params.gravity = gravity;
        params.setMargins(l, t, r, b);
        return params;
    }

    @Test
    public void frameLayoutPlacesChildrenByGravityAndMarginsInsideItsPadding() {
        GLFrameLayout frame = new GLFrameLayout(context);
        frame.setPadding(10, 10, 10, 10);
        // The content area is 280 by 180 from 10,10, so the centred child starts at 10 + (280 -
        // 100) / 2 = 100 across and 10 + (180 - 50) / 2 = 75 down.
        GLView centred = child(frame, 1, frameParams(100, 50, Gravity.CENTER, 0, 0, 0, 0));
        // MATCH width minus the right margin 5 spans 10 to 285, and bottom gravity puts its bottom
        // at 190 - 5 = 185 and its top at 145.
        GLView bottom = child(frame, 2, frameParams(MATCH, 40, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 5, 5));
        // Gravity -1 leaves the child at the top left inside the padding, moved by its margins:
        // 13, 14 to 43, 44.
        GLView topLeft = child(frame, 3, frameParams(30, 30, -1, 3, 4, 0, 0));
        assertArrayEquals(new int[] {100, 75, 200, 125, 10, 145, 285, 185, 13, 14, 43, 44},
                layoutAt(frame, 300, 200, centred, bottom, topLeft));

        // Wrapping, GONE children left out.
        bottom.setVisibility(GLView.GONE);
        // Width wraps to the widest child still counted, 100 + 20 padding = 120, so the GONE
        // child's MATCH width is left out; height is max(50, 30 + 4) + 20 = 70.
        frame.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), UNSPECIFIED);
        assertEquals(120, frame.getMeasuredWidth());
        assertEquals(70, frame.getMeasuredHeight());
    }

    @Test
    public void relativeLayoutAppliesRulesWithAnchorsInAnyOrder() {
        GLRelativeLayout layout = new GLRelativeLayout(context);
        // This child is added before its anchor id 1, so the expected bounds show the rules are
        // resolved by anchor, not by add order. The anchor's top is 490, so this child spans 460
        // to 490 and centres at (400 - 50) / 2 = 175.
        GLRelativeLayout.LayoutParams aboveParams = new GLRelativeLayout.LayoutParams(50, 30);
        aboveParams.addRule(GLRelativeLayout.ABOVE, 1);
        aboveParams.addRule(GLRelativeLayout.CENTER_HORIZONTAL);
        GLRelativeLayout.LayoutParams bottomParams = new GLRelativeLayout.LayoutParams(MATCH, 100);
        bottomParams.addRule(GLRelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomParams.bottomMargin = 10;
        // The left edge is the right edge of id 2, which is 225, and MATCH width runs on to the
        // parent's right at 400. With BELOW 4 dropped, the top is 0.
        GLRelativeLayout.LayoutParams rightParams = new GLRelativeLayout.LayoutParams(MATCH, 20);
        rightParams.addRule(GLRelativeLayout.RIGHT_OF, 2);
        rightParams.addRule(GLRelativeLayout.BELOW, 4);
        GLView above = child(layout, 2, aboveParams);
        GLView bottom = child(layout, 1, bottomParams);
        GLView right = child(layout, 3, rightParams);
        child(layout, 4, new GLRelativeLayout.LayoutParams(10, 10)).setVisibility(GLView.GONE);
        GLView plain = new GLImageView(context);
        layout.addView(plain);
        // A GONE anchor's rule is dropped; a child without params wraps at the top left.
        assertArrayEquals(new int[] {0, 490, 400, 590, 175, 460, 225, 490, 225, 0, 400, 20, 0, 0, 0, 0},
                layoutAt(layout, 400, 600, bottom, above, right, plain));
    }

    /**
     * Keeps the values of the last matrix passed to concat during draw and returns scale x, scale
     * y, translate x and translate y. If concat is never called, all four stay 0.
     */
    private static float[] drawMatrix(GLImageView view) {
        final float[] values = new float[9];
        view.draw(new Canvas() {
            @Override
            public void concat(Matrix matrix) {
                matrix.getValues(values);
            }
        });
        return new float[] {values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    @Test
    public void imageViewFitsItsDrawableByScaleType() {
        GLImageView image = new GLImageView(context);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        image.setImageDrawable(drawable);
        image.setPadding(1, 2, 3, 4);
        image.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), UNSPECIFIED);
        // The intrinsic 100 by 50, plus padding of 1 + 3 across and 2 + 4 down.
        assertArrayEquals(new int[] {104, 56}, new int[] {image.getMeasuredWidth(), image.getMeasuredHeight()});
        image.layout(0, 0, 204, 206);

        // The default type fits 100 by 50 into the 200 by 200 content area at scale min(2, 4) = 2,
        // then centres the 100-high result: (200 - 100) / 2 = 50. Translate x is 0 rather than the
        // left padding 1, so the matrix carries no padding offset.
        assertArrayEquals(new float[] {2, 2, 0, 50}, drawMatrix(image), 0.001f);
        image.setScaleType(GLImageView.ScaleType.FIT_END);
        assertArrayEquals(new float[] {2, 2, 0, 100}, drawMatrix(image), 0.001f);
        image.setScaleType(GLImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        matrix.setScale(3, 3);
        image.setImageMatrix(matrix);
        assertArrayEquals(new float[] {3, 3, 0, 0}, drawMatrix(image), 0.001f);
        image.setScaleType(GLImageView.ScaleType.FIT_XY);
        // FIT_XY leaves the matrix at identity and stretches the drawable through its bounds
        // instead, here to the 200-high content area.
        assertArrayEquals(new float[] {1, 1, 0, 0}, drawMatrix(image), 0.001f);
        assertEquals(200, drawable.getBounds().height());
    }

    @Test
    public void textViewSizesToTextAndIconAndPlacesTextByGravity() {
        GLTextView text = new GLTextView(context);
        text.setText("heydeisy");
        text.setPadding(5, 6, 7, 8);
        float textWidth = text.getPaint().measureText("heydeisy");
        text.measure(UNSPECIFIED, UNSPECIFIED);
        // Vertical padding is 6 + 8 = 14, so this is the text's own height. Horizontal padding is
        // 5 + 7 = 12.
        int textHeight = text.getMeasuredHeight() - 14;
        assertEquals((int) Math.ceil(textWidth) + 12, text.getMeasuredWidth());
        ShapeDrawable icon = new ShapeDrawable();
        icon.setBounds(0, 0, 500, 20);
        // A bottom drawable 500 wide sets the width to the larger of icon and text plus padding,
        // 500 + 12 = 512. Its height of 20 stacks under the text with no gap: textHeight + 20 +
        // 14.
        text.setCompoundDrawables(null, null, null, icon);
        text.measure(UNSPECIFIED, UNSPECIFIED);
        assertArrayEquals(new int[] {512, textHeight + 34}, new int[] {text.getMeasuredWidth(), text.getMeasuredHeight()});

        text.setText("heydeisy");
        text.setCompoundDrawables(null, null, null, null);
        text.setGravity(Gravity.CENTER);
        text.layout(0, 0, 212, 100);
        final float[] x = new float[1];
        // Only the CharSequence drawText overload is captured, so x stays 0 if the text is drawn
        // through another overload.
        text.draw(new Canvas() {
            @Override
            public void drawText(CharSequence s, int start, int end, float left, float baseline, Paint paint) {
                x[0] = left;
            }
        });
        // The content width is 212 - 12 = 200, and CENTER places the text at the left padding plus
        // half the spare width.
        assertEquals(5 + (200 - textWidth) / 2, x[0], 0.001f);
    }
}
