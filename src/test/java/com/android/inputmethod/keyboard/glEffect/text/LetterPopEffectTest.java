/*
 * Runs a letter-pop text effect through its life: keyframes load from JSON, showText queues the
 * element for the engine thread, and each dispatchDraw picks a keyframe from the fake clock and
 * applies it to the one shared sprite node, read out by reflection. At a frame rate of 10 each
 * keyframe lasts 100 ms, so draws at 0, 150 and 250 ms land on keyframe 0, keyframe 1 and past the
 * end.
 */
package com.android.inputmethod.keyboard.glEffect.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.effect.element.TextElement;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.state.GlState;
import com.cmcm.gl.engine.texture.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LetterPopEffectTest {

    private final List<Integer> drawn = new ArrayList<Integer>();

    @Test
    public void showsTextOnTheEngineThreadAndDrawsItAlongItsKeyframes() throws Exception {
        LetterPopEffect effect = new LetterPopEffect() {
            @Override
            public void drawElement(TextElement ele, int i) {
                drawn.add(i);
                super.drawElement(ele, i);
            }
        };
        effect.loadFrames(new ByteArrayInputStream(("{'frameRate': 10, 'keyframes': ["
                + "{'position': [0, 10, 0], 'scale': [2, 2, 1], 'alpha': 128, 'color': '#FF00FF00'},"
                + "{'scale': [4, 4, 4], 'rotation': [0, 0, 30]}]}").getBytes()));
        Field field = LetterPopEffect.class.getDeclaredField("sprite");
        field.setAccessible(true);
        ImageNode sprite = (ImageNode) field.get(effect);

        // showText only posts its work, so no element exists until the engine thread's queued
        // tasks run on this thread.
        effect.showText(5, 6, "Hi");
        assertTrue(effect.getElements().isEmpty());
        EngineThread.getInstance().runTasks();
        TextElement element = effect.getElements().get(0);
        List<Texture> prepared = new ArrayList<Texture>();
        // The element's texture is expected first among the textures handed to the prepare
        // callback.
        effect.getRenderer().prepare(prepared::add);
        assertEquals(List.of(element.texture), prepared.subList(0, 1));

        GlState.reset();
        effect.getRenderer().dispatchDraw();
        assertEquals(5, sprite.position().x, 0);
        // 16 is the showText y of 6 plus the first keyframe's position offset of 10.
        assertEquals(16, sprite.position().y, 0);
        assertEquals(0.5f, sprite.scale().x, 0);
        assertEquals(128, sprite.alpha(), 0);
        assertEquals(255, sprite.getDefaultColor().g);
        assertEquals(element.texture, sprite.texture());

        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        effect.getRenderer().dispatchDraw();
        // Keyframe 1 has no position, so y falls back to the base 6.
        assertEquals(6, sprite.position().y, 0);
        assertEquals(1, sprite.scale().z, 0);
        assertEquals(30, sprite.rotation().z, 0);

        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        effect.getRenderer().dispatchDraw();
        // The 250 ms draw is past both keyframes: it records no index and removes the element.
        assertEquals(List.of(0, 1), drawn);
        assertTrue(effect.getElements().isEmpty());
    }
}
