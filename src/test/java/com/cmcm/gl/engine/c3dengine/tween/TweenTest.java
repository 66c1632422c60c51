/*
 * Tween timing runs on EngineThread tasks against Robolectric's shadow clock: frame(ms) advances
 * time and then runs the queued tasks, so progress is computed from elapsed time at each frame.
 * The recording tween logs every onUpdate value into steps and counts onComplete calls in ends,
 * and the target's state is checked afterwards.
 */
package com.cmcm.gl.engine.c3dengine.tween;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TweenTest {

    private final List<Float> steps = new ArrayList<Float>();
    private int ends;

    /**
     * Each update value goes into steps and each completion bumps ends, which both tests count.
     */
    private Tween recording() {
        return new Tween() {
            @Override
            public void onUpdate(float v) {
                steps.add(v);
            }

            @Override
            public void onComplete() {
                ends++;
            }
        };
    }

    private static void frame(int ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        EngineThread.getInstance().runTasks();
    }

    @Test
    public void runsForItsDurationWithEasingAndReachesTheNodeTargets() {
        ImageNode node = new ImageNode(10, 10);
        node.alpha(0);
        node.scale().set(0, 0, 0);
        Tween tween = recording();
        tween.setAlpha(255);
        tween.setScaleX(1.0f);
        tween.setScaleY(1.0f);
        tween.setScaleZ(1.0f);
        tween.setEasing(Easing.EASE_OUT_CUBIC);

        TweenManager.start(node, 600, tween);
        // 300 of 600 ms is t = 0.5, and ease-out cubic gives 1 - (1 - 0.5)³ = 0.875, so alpha is
        // 255 × 0.875.
        frame(300);
        assertEquals(0.875f, steps.get(0), 1e-4);
        assertEquals(255 * 0.875f, node.alpha(), 1e-3);
        assertNotNull(node.getTweenChild());
        // The frames at 500 and 700 ms add two updates, the second clamped to 1.0 and completing
        // the tween; the one at 900 ms adds nothing.
        frame(200);
        frame(200);
        frame(200);

        assertEquals(3, steps.size());
        assertEquals(1.0f, steps.get(2), 0);
        assertEquals(1, ends);
        assertEquals(255, node.alpha(), 0);
        assertEquals(1.0f, node.scale().z, 0);
        assertNull(node.getTweenChild());
    }

    @Test
    public void waitsForItsDelayAndStoppingEndsItWithoutCompletion() {
        EmptyTarget target = new EmptyTarget();
        Tween tween = recording();
        // With a 500 ms delay and 500 ms duration, 400 ms gives no update and 750 ms gives (750 -
        // 500) / 500 = 0.5, so no easing is applied by default.
        tween.setDelay(500);

        TweenManager.start(target, 500, tween);
        frame(400);
        assertTrue(steps.isEmpty());
        frame(350);
        assertEquals(0.5f, steps.get(0), 1e-4);

        // Stopping ends the updates without onComplete and clears the target's tween child, even
        // across 1000 more ms.
        TweenManager.stop(target);
        frame(1000);
        assertEquals(1, steps.size());
        assertEquals(0, ends);
        assertNull(target.getTweenChild());
    }
}
