/*
 * Tests KeyPreviewManager placing, styling, pooling and animating KeyPreviewView children inside a
 * GLFrameLayout. setUp fixes the scale at 1 and clears the keyboard cache, so the keyboard is
 * rebuilt at 1000 px wide and preview sizes stay in raw pixels. It then builds a 160x120 preview
 * style with a 10 px vertical offset and a −4 px right-edge offset. show passes 1000 as the width
 * previews are kept within and returns the container's last child, the view just shown or reused.
 */
package com.android.inputmethod.keyboard.gesture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.TypedArray;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardBuildTest;
import com.android.inputmethod.keyboard.KeyboardCache;
import com.android.inputmethod.keyboard.KeyboardLayoutSet;
import com.android.inputmethod.theme.ThemeTypedArray;
import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.GLViewGroup;
import com.cmcm.gl.widget.GLFrameLayout;
import com.cmcm.keyboard.base.KeyboardEnvironment;
import com.cmcm.keyboard.base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KeyPreviewManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GLFrameLayout container = new GLFrameLayout(context);
    private KeyPreviewManager manager;
    private KeyboardStyle keyStyle;
    private Keyboard keyboard;

    @Before
    public void setUp() {
        KeyboardEnvironment.getInstance().setContext(context);
        KeyboardEnvironment.getInstance().setScale(1f);
        KeyboardCache.clear();
        keyboard = KeyboardBuildTest.buildKeyboard(KeyboardLayoutSet.MODE_ALPHABET);
        final TypedArray array = context.obtainStyledAttributes(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keyPreviewWidth, "160px")
                .addAttribute(R.attr.keyPreviewHeight, "120px")
                .addAttribute(R.attr.keyPreviewOffset, "10px")
                .addAttribute(R.attr.rightkeyPreviewHorizontalOffset, "-4px")
                .addAttribute(R.attr.keyPreviewBackground, "@drawable/keyboard_key_preview_background")
                .build(), R.styleable.MainKeyboardView);
        final ThemeTypedArray keyboardAttr = new ThemeTypedArray(array);
        manager = new KeyPreviewManager(new KeyPreviewStyle(keyboardAttr, array));
        keyStyle = new KeyboardStyle(keyboardAttr);
    }

    private KeyPreviewView show(char code, boolean withAnimation) {
        manager.showPreview(keyboard.getKey(code), new KeyboardIconSet(context), keyStyle, 1000,
                new int[2], container, withAnimation);
        return (KeyPreviewView) container.getChildAt(container.getChildCount() - 1);
    }

    private static GLViewGroup.MarginLayoutParams params(GLView view) {
        return (GLViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    /** The preview shows centered above its key, goes on release and is reused. */
    @Test
    public void showsThePreviewAboveThePressedKeyAndPoolsIt() {
        final Key key = keyboard.getKey('h');
        final KeyPreviewView preview = show('h', false);
        assertEquals(GLView.VISIBLE, preview.getVisibility());
        assertEquals("h", preview.getText().toString());
        // Centred over the key: with a 100 px key (10% of 1000), (160 − 100) / 2 = 30 px overhang
        // on each side.
        assertEquals(key.getX() - 30, params(preview).leftMargin);
        // The preview's bottom meets the key's top, then the 10 px offset moves it down: key top −
        // 120 + 10.
        assertEquals(key.getY() - 120 + 10, params(preview).topMargin);
        // A key away from the edges and without more keys gives an empty drawable state.
        assertArrayEquals(new int[0], preview.getBackground().getState());

        // Without animation dismissal hides the view at once; the next show reuses it, so the
        // container keeps one child.
        manager.dismissPreview(key, false);
        assertEquals(GLView.INVISIBLE, preview.getVisibility());
        assertSame(preview, show('p', false));
        assertEquals(1, container.getChildCount());
    }

    /** Previews that would cross an edge are pinned to it with the edge background state. */
    @Test
    public void pinsEdgePreviewsWithTheEdgeState() {
        final KeyPreviewView left = show('q', false);
        // q at x 0 would start at −30, so it is pinned to 0 and marked with the left-edge state.
        assertEquals(0, params(left).leftMargin);
        assertArrayEquals(new int[] {R.attr.state_left_edge}, left.getBackground().getState());
        final KeyPreviewView right = show('p', false);
        // p would overhang the right edge, so it is pinned to 1000 − 160 and then moved by the −4
        // px right offset: 836.
        assertEquals(1000 - 160 - 4, params(right).leftMargin);
        assertArrayEquals(new int[] {R.attr.state_right_edge}, right.getBackground().getState());
        // The '.' key is expected to carry only the more-keys state.
        assertArrayEquals(new int[] {R.attr.state_has_morekeys},
                show('.', false).getBackground().getState());
    }

    /** With animation the preview shows when its show animator starts and goes after dismissal. */
    @Test
    public void animatedPreviewShowsAndGoes() {
        // With animation on, the view is already visible when showPreview returns.
        final KeyPreviewView preview = show('e', true);
        assertEquals(GLView.VISIBLE, preview.getVisibility());
        manager.dismissPreview(keyboard.getKey('e'), true);
        // 500 ms lets the dismiss animation finish; it leaves the view hidden with its x scale at
        // 0.7.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(GLView.INVISIBLE, preview.getVisibility());
        assertEquals(0.7f, preview.getScaleX(), 0.001f);
    }
}
