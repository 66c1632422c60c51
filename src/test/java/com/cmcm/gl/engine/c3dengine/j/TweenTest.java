package com.cmcm.gl.engine.c3dengine.j;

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

    private d recording() {
        return new d() {
            @Override
            public void ʻ(float v) {
                steps.add(v);
            }

            @Override
            public void ʻ() {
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
        d tween = recording();
        tween.ʻ(255);
        tween.ʽ(1.0f);
        tween.ʾ(1.0f);
        tween.ʿ(1.0f);
        tween.ʻ(a_2.ٴ);

        c.ʻ(node, 600, tween);
        frame(300);
        assertEquals(0.875f, steps.get(0), 1e-4);
        assertEquals(255 * 0.875f, node.alpha(), 1e-3);
        assertNotNull(node.getTweenChild());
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
        com.cmcm.gl.engine.c3dengine.j.b.b target = new com.cmcm.gl.engine.c3dengine.j.b.b();
        d tween = recording();
        tween.ʼ(500);

        c.ʻ(target, 500, tween);
        frame(400);
        assertTrue(steps.isEmpty());
        frame(350);
        assertEquals(0.5f, steps.get(0), 1e-4);

        c.ʻ(target);
        frame(1000);
        assertEquals(1, steps.size());
        assertEquals(0, ends);
        assertNull(target.getTweenChild());
    }
}
