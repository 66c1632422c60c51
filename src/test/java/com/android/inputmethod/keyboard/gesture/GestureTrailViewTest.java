/*
 * Checks GestureTrailView drawing and fading, the separation of scripted taps in BaseKeyboardView,
 * and GestureConfig attribute parsing. attributes wraps styled MainKeyboardView attributes with
 * the MainKeyboardView style as default, so every value not in the given set comes from the style.
 * drawStroke attaches a trail to a GLFrameLayout, sizes it and adds a two-point horizontal stroke.
 * It then draws the stroke once into a bitmap that the assertions sample.
 */
package com.android.inputmethod.keyboard.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;

import com.android.inputmethod.keyboard.BaseKeyboardView;
import com.android.inputmethod.keyboard.KeyboardBuildTest;
import com.android.inputmethod.keyboard.PointerEvent;
import com.android.inputmethod.theme.ThemeManager;
import com.android.inputmethod.theme.ThemeTypedArray;
import com.cmcm.gl.widget.GLFrameLayout;
import com.cmcm.keyboard.base.KeyboardEnvironment;
import com.cmcm.keyboard.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureTrailViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ThemeTypedArray attributes(AttributeSet attrs) {
        return new ThemeTypedArray(context.obtainStyledAttributes(attrs,
                R.styleable.MainKeyboardView, 0, R.style.MainKeyboardView));
    }

    /** A stroke across a 200x100 trail view, drawn once. */
    private Bitmap drawStroke(GestureTrailView trail) {
        new GLFrameLayout(context).addView(trail);
        // Bounds and size are both 200x100, the size of the bitmap drawn into below.
        trail.setBounds(new int[] {0, 0, 200, 100}, 200, 100);
        // A horizontal stroke at y 50 from x 20 to 180, so (100, 50) lies on it.
        trail.addPoint(new PointerEvent(0, 20, 50, true));
        trail.addPoint(new PointerEvent(0, 180, 50, false));
        final Bitmap target = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        trail.onDraw(new Canvas(target));
        return target;
    }

    /** The trail is drawn in the style's colour, redrawn while it fades, then erased. */
    @Test
    public void drawsTheTrailAndRedrawsUntilItFades() {
        KeyboardEnvironment.getInstance().setContext(context);
        final GestureTrailView trail = new GestureTrailView(
                attributes(Robolectric.buildAttributeSet().build()));
        // Drawing before setBounds must not throw; this Canvas has no bitmap behind it.
        trail.onDraw(new Canvas()); // before it has a size
        final Bitmap target = drawStroke(trail);
        assertEquals(0xFF63C6F1, target.getPixel(100, 50));
        assertEquals(0, target.getPixel(100, 5));
        // A pending main-looper task after the draw shows a redraw was scheduled for the fade.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);

        // After 1000 ms the stroke has faded: the redraw paints nothing and no further task is
        // queued.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        final Bitmap next = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        trail.onDraw(new Canvas(next));
        assertEquals(0, next.getPixel(100, 50));
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        // With a theme loaded, a new trail takes its colour from the theme instead of the style;
        // the theme is released right away so other tests start without it.
        ThemeManager.getInstance().load(context);
        final Bitmap themed = drawStroke(new GestureTrailView(
                attributes(Robolectric.buildAttributeSet().build())));
        ThemeManager.getInstance().release();
        assertEquals(0xFF5AA0FF, themed.getPixel(100, 50));
    }

    /** Taps 300 ms apart, as the demo word is typed, draw no line between their keys. */
    @Test
    public void separateTapsAreNotJoinedIntoOneStroke() {
        final BaseKeyboardView view = KeyboardBuildTest.showKeyboard();
        view.setGestureOptions(true, true, true);
        // q and p sit at opposite ends of the top row; idling 300 ms fires both taps.
        view.typeKey(view.getKeyboard().getKeyCode('q'), 0);
        view.typeKey(view.getKeyboard().getKeyCode('p'), 300);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        final Bitmap target = Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888);
        ((GestureTrailView) view.getChildAt(0)).onDraw(new Canvas(target));
        // x 250 is midway between q and p, where a line joining the two taps would pass.
        assertEquals(0, target.getPixel(250, 25));
    }

    /** GestureConfig reads the attributes given, with defaults for the rest. */
    @Test
    public void gestureConfigReadsAttributesWithDefaults() {
        // "500" reads as an integer and "25%" as the fraction 0.25; recognitionMinimumTime is not
        // set and so equals the DEFAULT value.
        final GestureConfig config = new GestureConfig(attributes(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.gestureStaticTimeThresholdAfterFastTyping, "500")
                .addAttribute(R.attr.gestureSamplingMinimumDistance, "25%")
                .build()));
        assertEquals(500, config.staticTimeThreshold);
        assertEquals(0.25f, config.samplingMinimumDistance, 0f);
        assertEquals(GestureConfig.DEFAULT.recognitionMinimumTime, config.recognitionMinimumTime);
    }
}
