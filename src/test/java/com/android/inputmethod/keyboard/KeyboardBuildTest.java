/*
 * Builds the alphabet keyboard for a Go text field through KeyboardLayoutSet.Builder at a 1000x400
 * geometry and shows it in a BaseKeyboardView measured 500 wide. The static helpers are shared by
 * the other keyboard tests. The one test checks the scale, key codes and key geometry after
 * layout. Under native graphics, where Bitmap pixels are real, it also checks that drawing paints
 * inside key h.
 */
package com.android.inputmethod.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.latin.Subtypes;
import com.cmcm.keyboard.base.KeyboardEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardBuildTest {
    /** The activity's preview keyboard, 1000x400. */
    public static Keyboard buildKeyboard(int mode) {
        final EditorInfo editorInfo = new EditorInfo();
        // The Go action on a text field gives the enter key the label "Go", checked below.
        editorInfo.imeOptions = EditorInfo.IME_ACTION_GO;
        editorInfo.inputType = EditorInfo.TYPE_CLASS_TEXT;
        final KeyboardLayoutSet.Builder builder = new KeyboardLayoutSet.Builder(RuntimeEnvironment.getApplication(), editorInfo);
        builder.setKeyboardGeometry(1000, 400);
        builder.setLanguageSwitchKeyEnabled(true);
        builder.setVoiceInputKeyEnabled(false);
        // With the number row off, '1' has no key and getKeyCode('1') returns 0.
        builder.setNumberRowEnabled(false);
        builder.setSubtype(Subtypes.getCurrentSubtype());
        return builder.build().getKeyboard(mode);
    }

    /** Shown 500 wide. */
    public static BaseKeyboardView showKeyboard() {
        final Context context = RuntimeEnvironment.getApplication();
        final BaseKeyboardView view = new BaseKeyboardView(context, null);
        view.setKeyboard(buildKeyboard(KeyboardLayoutSet.MODE_ALPHABET));
        // A height spec of 0 is UNSPECIFIED with size 0, so the view picks its own height: 400 ×
        // 500 / 1000 = 200.
        view.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    public static MotionEvent touch(int action, Key key) {
        // A single-pointer event at the key's centre, with down time and event time 0.
        return MotionEvent.obtain(0, 0, action, key.getX() + key.getWidth() / 2f,
                key.getY() + key.getHeight() / 2f, 0);
    }

    /** The Go keyboard from the layout resource, laid out and drawn by the view. */
    @Test
    public void buildsTheGoKeyboardAndShowsItAtTheViewSize() {
        final BaseKeyboardView view = showKeyboard();
        final Keyboard keyboard = view.getKeyboard();
        assertEquals(200, view.getMeasuredHeight());
        assertEquals(0.5f, KeyboardEnvironment.getInstance().getScale(), 0f);
        for (int cp : "heydeisy".codePoints().toArray()) {
            assertEquals(cp, keyboard.getKeyCode(cp));
        }
        // A 10% key is 50 px; the nine-key row is centered.
        final Key q = keyboard.getKey('q');
        // The row of a has 500 − 9 × 50 = 50 px to spare, split evenly, so a starts at 25.
        assertEquals(0, q.getX());
        assertEquals(50, q.getWidth());
        assertEquals(25, keyboard.getKey('a').getX());
        // 200 px is 40% of the 500 px width.
        assertEquals(200, keyboard.getKey(' ').getWidth());
        assertEquals("Go", keyboard.getKey('\n').getLabel());
        assertNotNull(keyboard.getKey(-3));
        assertNull(keyboard.getKey(-4));
        assertEquals(0, keyboard.getKeyCode('1'));

        final Bitmap bitmap = Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(bitmap));
        assertTrue(countPainted(bitmap, keyboard.getKey('h')) > 0);
    }

    /**
     * Counts pixels in the key's rectangle that are not fully transparent black (0); the rectangle
     * must lie inside the bitmap, or getPixel throws.
     */
    private static int countPainted(Bitmap bitmap, Key key) {
        int count = 0;
        for (int x = key.getX(); x < key.getX() + key.getWidth(); x++) {
            for (int y = key.getY(); y < key.getY() + key.getHeight(); y++) {
                count += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        return count;
    }
}
