/*
 * Drives a BaseKeyboardView, shown 500 wide by KeyboardBuildTest.showKeyboard, with synthetic
 * MotionEvents and delayed typeKey calls, and checks what reaches the KeyboardActionListener.
 * setUp builds a fresh view and keyboard for every test. It also installs a listener that appends
 * each onPressKey call to presses, so assertions compare whole call sequences with List.equals.
 * Scheduled typing runs only when the Robolectric main looper is idled, so time is driven with
 * ShadowLooper.idleMainLooper.
 */
package com.android.inputmethod.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.android.inputmethod.latin.KeyFeedback;
import com.android.inputmethod.keyboard.glEffect.EffectGroup;
import com.android.inputmethod.keyboard.glEffect.effect.BaseEffect;
import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.android.inputmethod.theme.ThemeManager;
import com.cmcm.gl.engine.GLEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseKeyboardViewTest {
    private BaseKeyboardView view;
    private Keyboard keyboard;
    /** Key index, code, action, single pointer, typing for the user (1/0) of each press. */
    private final List<List<Integer>> presses = new ArrayList<>();

    @Before
    public void setUp() {
        view = KeyboardBuildTest.showKeyboard();
        keyboard = view.getKeyboard();
        view.setKeyboardActionListener(new KeyboardActionListener.Adapter() {
            @Override
            public void onPressKey(int keyIndex, int code, int action, boolean singlePointer) {
                // isTypingForUser is read at the moment of the callback, so the last entry tells a
                // scripted press (1) from a real touch (0); booleans become 1/0 so each record is
                // a plain List<Integer>.
                presses.add(List.of(keyIndex, code, action, singlePointer ? 1 : 0,
                        view.isTypingForUser() ? 1 : 0));
            }
        });
    }

    /** A touch presses the key under it and tells the listener; lifting releases it. */
    @Test
    public void touchPressesAndReleasesTheKeyUnderThePointer() {
        final Key h = keyboard.getKey('h');
        final Key e = keyboard.getKey('e');
        view.onTouchEvent(KeyboardBuildTest.touch(MotionEvent.ACTION_DOWN, h));
        assertTrue(h.isPressed());
        // 0x100 puts pointer index 1 in the action's pointer-index bits, so the new pointer is the
        // second one, on e, while pointer 0 stays on h.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 0x100, 2,
                new int[] {0, 1}, new MotionEvent.PointerCoords[] {coords(h), coords(e)}, 0, 1f, 1f,
                0, 0, 0, 0));
        // Lifting h adds no record, and e stays pressed.
        view.onTouchEvent(KeyboardBuildTest.touch(MotionEvent.ACTION_UP, h));
        // h arrives as a single-pointer ACTION_DOWN, e as ACTION_POINTER_DOWN with single pointer
        // 0 because two pointers are down.
        assertEquals(List.of(List.of(h.getIndex(), (int) 'h', MotionEvent.ACTION_DOWN, 1, 0),
                List.of(e.getIndex(), (int) 'e', MotionEvent.ACTION_POINTER_DOWN, 0, 0)), presses);
        assertFalse(h.isPressed());
        assertTrue(e.isPressed());
    }

    /** With effects on, the theme's effects see the touches and the released key. */
    @Test
    public void themeEffectsSeeTouchesAndReleasedKeys() {
        GLEngine.getInstance(RuntimeEnvironment.getApplication(), false);
        ThemeManager.getInstance().load(RuntimeEnvironment.getApplication());
        view.setEffectsEnabled(true);
        final EffectLayer main = ThemeManager.getInstance().getCurrentTheme().getGlEffectManager()
                .getMainGroup();
        final List<Object> seen = new ArrayList<>();
        // Action ints and "x,y" strings go into one list, so the order of both kinds of callback
        // is checked together.
        main.addEffect(new BaseEffect(main, new EffectConfig()) {
            @Override
            public void dispatchMotionEvent(MotionEvent event, boolean hasMoved) {
                seen.add(event.getAction());
            }

            @Override
            public void onTouch(float x, float y) {
                seen.add(x + "," + y);
            }
        });
        final Key h = keyboard.getKey('h');
        view.onTouchEvent(KeyboardBuildTest.touch(MotionEvent.ACTION_DOWN, h));
        view.onTouchEvent(KeyboardBuildTest.touch(MotionEvent.ACTION_UP, h));
        // Measured again before the renderer's key layout is read; one EffectGroup per key is
        // expected.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), 0);
        final List<EffectGroup> groups = ThemeManager.getInstance().getCurrentTheme()
                .getGlEffectManager().getRenderer().getKeyLayout().getGroups();
        assertEquals(keyboard.getKeys().size(), groups.size());
        ThemeManager.getInstance().release();
        // Expected: ACTION_DOWN (0) and ACTION_UP (1), then one onTouch at the centre of the
        // released key with y negated, as in a y-up space.
        assertEquals(List.of(0, 1,
                (h.getX() + h.getWidth() / 2f) + "," + -(h.getY() + h.getHeight() / 2f)), seen);
    }

    /** The demo word is typed for the user, one key after each delay, as taps. */
    @Test
    public void typesForTheUserAfterTheDelay() {
        // Both delays count from the call, not from the previous key: e is due at 1300 ms, 300 ms
        // after h.
        view.typeKey(keyboard.getKeyCode('h'), 1000);
        view.typeKey(keyboard.getKeyCode('e'), 1300);
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertTrue(presses.isEmpty());
        // 999 + 301 = 1300 ms, which covers both taps; 999 alone was 1 ms short of h.
        ShadowLooper.idleMainLooper(301, TimeUnit.MILLISECONDS);
        assertEquals(List.of(
                List.of(keyboard.getKey('h').getIndex(), (int) 'h', MotionEvent.ACTION_DOWN, 1, 1),
                List.of(keyboard.getKey('e').getIndex(), (int) 'e', MotionEvent.ACTION_DOWN, 1, 1)),
                presses);
        assertFalse(view.isTypingForUser());
        assertFalse(keyboard.getKey('e').isPressed());
    }

    /** A character the keyboard lacks presses no key. */
    @Test
    public void typingACharacterWithNoKeyPressesNothing() {
        view.typeKey(keyboard.getKeyCode('@'), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(presses.isEmpty());
    }

    /** Release stops typing for the user and frees the view's parts and caches. */
    @Test
    public void releaseFreesTheViewForTheNextActivity() {
        view.setPreviewEnabled(true);
        view.typeKey(keyboard.getKeyCode('h'), 1000);
        view.onTouchEvent(KeyboardBuildTest.touch(MotionEvent.ACTION_DOWN, keyboard.getKey('y')));
        KeyFeedback.init(RuntimeEnvironment.getApplication());
        // Release comes before the scheduled h is due; idling 2000 ms afterwards shows it was
        // cancelled, leaving only the press on y.
        view.release();
        KeyboardCache.clear();
        KeyFeedback.getInstance().release();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(1, presses.size());
        assertEquals(0, view.getChildCount());
        assertNull(view.getKeyboard());
        assertNotNull(KeyFeedback.getInstance());
        // With the cache cleared, building the same mode yields a new Keyboard object.
        assertNotSame(keyboard, KeyboardBuildTest.buildKeyboard(KeyboardLayoutSet.MODE_ALPHABET));
    }

    /**
     * Same key-centre point as KeyboardBuildTest.touch, so each pointer lands on its key.
     */
    private static MotionEvent.PointerCoords coords(Key key) {
        final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = key.getX() + key.getWidth() / 2f;
        coords.y = key.getY() + key.getHeight() / 2f;
        return coords;
    }
}
