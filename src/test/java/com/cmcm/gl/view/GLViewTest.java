/*
 * Covers the GL view toolkit under Robolectric: inflating the keyboard layout into GL views by
 * class name, layout change callbacks, touch dispatch in a frame layout, and how the engine's
 * renderer lays out the content view and re-records only what changed. layoutAt measures at an
 * exact size and lays out at the origin, and recorded lists the child RenderNodes of a node's
 * adopted display list through their BoundsNode wrappers. A shared log stores callbacks and
 * touches as strings so their order is checked in one comparison.
 */
package com.cmcm.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import cmcm.com.keyboard.themeapk.base.R;

import com.android.inputmethod.keyboard.BaseKeyboardView;
import com.android.inputmethod.keyboard.glEffect.view.GlEffectView;
import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.node.DisplayList;
import com.cmcm.gl.engine.node.RenderNode;
import com.cmcm.gl.engine.render.node.BoundsNode;
import com.cmcm.gl.widget.GLFrameLayout;
import com.cmcm.gl.widget.GLRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GLViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<String> log = new ArrayList<>();

    /**
     * EXACTLY specs force the given size whatever the view's own layout params say.
     */
    private static void layoutAt(GLView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void inflatesTheKeyboardLayoutByClassNameWithIdsAndSizes() {
        GLRelativeLayout root = new GLRelativeLayout(context);
        // Inflating with a root returns that root, with the layout attached to it.
        assertSame(root, LayoutInflater.from(context).inflate(R.layout.virtual_keyboard, root));
        assertEquals(GLViewGroup.LayoutParams.MATCH_PARENT, root.getChildAt(0).getLayoutParams().width);
        GLView bg = root.findViewById(R.id.bg_view);
        GLView strip = root.findViewById(R.id.suggestion_strip_view_group);
        GLView keyboard = root.findViewById(R.id.keyboard_view);
        assertTrue(bg instanceof GlEffectView && keyboard instanceof BaseKeyboardView);
        assertEquals(GLViewGroup.LayoutParams.WRAP_CONTENT, bg.getLayoutParams().height);
        // The strip's 40 dp height in pixels, scaled by display density and rounded.
        int stripHeight = Math.round(40 * context.getResources().getDisplayMetrics().density);
        assertEquals(stripHeight, strip.getLayoutParams().height);
        assertNull(root.findViewById(GLView.NO_ID));

        // In 800 pixels the wrap-content background ends at the bottom and spans the strip plus
        // the keyboard below it.
        layoutAt(root, 480, 800);
        assertEquals(800, bg.getBottom());
        assertEquals(stripHeight + keyboard.getHeight(), bg.getHeight());
        assertEquals(stripHeight, keyboard.getTop());
    }

    @Test
    public void layoutChangeListenersHearChangesAndMayRemoveThemselves() {
        final GLView view = new GLView(context);
        view.addOnLayoutChangeListener(new GLView.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(GLView v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Removing itself during dispatch does not stop the other listener from hearing
                // the same change.
                view.removeOnLayoutChangeListener(this);
                log.add("once " + l + "," + t + "," + r + "," + b + " from " + ol + "," + ot + "," + or + "," + ob);
            }
        });
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> log.add("always " + r));
        // The first layout reports old bounds 0,0,0,0, a repeat of the same bounds reports
        // nothing, new bounds report again, and after requestLayout even unchanged bounds are
        // reported, which is the final always 30.
        view.layout(0, 0, 10, 20);
        view.layout(0, 0, 10, 20);
        view.layout(5, 0, 30, 20);
        view.requestLayout();
        view.layout(5, 0, 30, 20);
        assertEquals("[once 0,0,10,20 from 0,0,0,0, always 10, always 30, always 30]", log.toString());
    }

    private GLView touchable(final String name) {
        return new GLView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Logs the masked action, 0 for down and 1 for up, and the point in this view's
                // own coordinates.
                log.add(name + " " + event.getActionMasked() + " " + (int) event.getX() + "," + (int) event.getY());
                return true;
            }
        };
    }

    @Test
    public void touchesGoToTheTopmostChildUnderTheDownForTheWholeGesture() {
        GLFrameLayout group = new GLFrameLayout(context);
        group.addView(touchable("under"), new GLFrameLayout.LayoutParams(100, 100));
        GLFrameLayout.LayoutParams params = new GLFrameLayout.LayoutParams(50, 50);
        params.setMargins(40, 40, 0, 0);
        group.addView(touchable("over"), params);
        layoutAt(group, 200, 200);
        // A down at (60, 70) hits over at (40, 40), which sees (20, 30); the up at (10, 10) still
        // goes to over, as (-30, -30); a new down at (10, 10) misses over and reaches under.
        int[][] touches = {{MotionEvent.ACTION_DOWN, 60, 70}, {MotionEvent.ACTION_UP, 10, 10}, {MotionEvent.ACTION_DOWN, 10, 10}};
        for (int[] touch : touches) {
            MotionEvent event = MotionEvent.obtain(0, 0, touch[0], touch[1], touch[2], 0);
            group.dispatchTouchEvent(event);
            // Dispatch puts the event's coordinates back after offsetting them for a child.
            assertEquals(touch[1], (int) event.getX());
        }
        assertEquals("[over 0 20,30, over 1 -30,-30, under 0 10,10]", log.toString());
    }

    private static ArrayList<RenderNode> recorded(RenderNode node) {
        ArrayList<RenderNode> children = new ArrayList<>();
        for (int i = 0; i < node.getPreviousList().size(); i++) {
            children.add(((BoundsNode) node.getPreviousList().get(i).node).shape);
        }
        return children;
    }

    @Test
    public void framesLayOutTheContentAtTheSurfaceSizeAndRecordOnlyInvalidatedViews() {
        GLFrameLayout content = new GLFrameLayout(context);
        GLView shown = new GLView(context);
        GLView hidden = new GLView(context);
        hidden.setVisibility(GLView.INVISIBLE);
        content.addView(shown);
        content.addView(hidden);
        // During the first layout, shown's callback gives hidden new params, and after the same
        // frame hidden is already 30 high.
        shown.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> hidden.setLayoutParams(new GLFrameLayout.LayoutParams(100, 30)));
        GLEngine engine = GLEngine.getInstance(context, false);
        engine.setContentView(content);
        // A 480 by 800 surface; the next frame lays content out at that size.
        engine.getRenderer().onSurfaceChanged(null, 480, 800);
        engine.getRenderer().onDrawFrame(null);
        assertEquals(480, shown.getWidth());
        assertEquals(30, hidden.getHeight());
        RenderNode node = content.updateDisplayListIfDirty();
        DisplayList contentList = node.getPreviousList();
        DisplayList shownList = shown.updateDisplayListIfDirty().getPreviousList();
        // Only shown is recorded, because the invisible hidden view is left out of the list.
        assertEquals("[" + shown.updateDisplayListIfDirty() + "]", recorded(node).toString());

        shown.invalidate();
        engine.getRenderer().onDrawFrame(null);
        // Invalidating shown re-records only its own list; content's list stays the same object.
        assertSame(contentList, node.getPreviousList());
        assertNotSame(shownList, shown.updateDisplayListIfDirty().getPreviousList());
        hidden.setVisibility(GLView.VISIBLE);
        engine.getRenderer().onDrawFrame(null);
        // Once visible, hidden joins content's list.
        assertEquals(2, recorded(node).size());

        // The engine placed content inside a root group; after removal, a frame leaves that root's
        // layout request pending.
        GLViewGroup root = content.getParent();
        engine.removeContentView(content);
        root.requestLayout();
        engine.getRenderer().onDrawFrame(null);
        assertTrue(root.isLayoutRequested());
    }
}
