/*
 * Drives the theme's GL key effects through MainActivity under Robolectric, with paused Android
 * frames and the GL renderer stepped by hand through StartApp.drawFrames. Each test opens the
 * screen with a gravity sensor registered and picks up the keyboard view, the theme's effect
 * manager and its per-key effect groups. It then touches keys or sends sensor events and checks
 * the groups, sprites, shader calls and particle emitters. Private fields are read by reflection
 * by their names, so renaming those fields breaks these tests. The controller is torn down after
 * every test, so each test starts from a fresh screen.
 */
package cmcm.com.keyboard.themeapk.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.android.inputmethod.keyboard.BaseKeyboardView;
import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.KeyboardBuildTest;
import com.android.inputmethod.keyboard.glEffect.EffectGroup;
import com.android.inputmethod.keyboard.glEffect.GlEffectManager;
import com.android.inputmethod.keyboard.glEffect.effect.BaseEffect;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.android.inputmethod.keyboard.glEffect.effect.EffectShader;
import com.android.inputmethod.keyboard.glEffect.effect.drawable.DrawableRegistry;
import com.android.inputmethod.keyboard.glEffect.effect.sprite.EffectSprite;
import com.android.inputmethod.theme.ThemeManager;
import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.c3dengine.particle.BubbleSprite;
import com.cmcm.gl.engine.c3dengine.particle.ParticleEmitter;
import com.cmcm.gl.engine.c3dengine.particle.ParticleSystem;
import com.cmcm.gl.engine.texture.atlas.AtlasRegion;
import com.cmcm.gl.view.GLView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The theme's key effects as the app starts them, on a device with a gravity sensor. */
@RunWith(RobolectricTestRunner.class)
public class KeyEffectsTest {
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.SENSOR_SERVICE);
    private ActivityController<MainActivity> controller;
    private BaseKeyboardView keyboard;
    private GlEffectManager manager;
    private List<EffectGroup> groups;

    @Before
    public void open() {
        // Set before the activity is built, as in StartApp.start, so every frame below comes from
        // drawFrames advancing the clock.
        ShadowChoreographer.setPaused(true);
        // Added before setup. The bubbles test fetches this sensor with getDefaultSensor and sends
        // its events to the listeners registered on it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // One frame lets drawFrames size the renderer and draw once before the key layout and its
        // groups are read below.
        StartApp.drawFrames(1);
        keyboard = (BaseKeyboardView) GLEngine.peekInstance().getContentView().findViewById(R.id.keyboard_view);
        manager = ThemeManager.getInstance().getCurrentTheme().getGlEffectManager();
        // One EffectGroup per key is expected here; group(Key) searches this list.
        groups = manager.getRenderer().getKeyLayout().getGroups();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Linear search that compares keys by identity. It returns null when no group holds the key,
     * so a caller chaining getFirstSprite would throw NullPointerException.
     */
    private EffectGroup group(Key key) {
        for (EffectGroup group : groups) {
            if (group.getKey() == key) {
                return group;
            }
        }
        return null;
    }

    private void touch(int action, Key key) {
        // Sends the event straight to the keyboard view rather than through the GL view root, so
        // no parent offsets are added.
        keyboard.onTouchEvent(KeyboardBuildTest.touch(action, key));
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares name.
     * An unknown name throws NoSuchFieldException.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void introDropsEveryKeyGroupIntoItsPlaceThenEnds() {
        // There must be as many effect groups as the keyboard has keys.
        assertEquals(keyboard.getKeyboard().getKeys().size(), groups.size());
        // Right after setup at least one group is still displaced vertically, which shows the
        // intro is mid-drop.
        assertTrue(groups.stream().anyMatch(g -> g.getOffset().y != 0));
        assertTrue(manager.getEffectState().isRunning());
        // 60 frames of 16 ms each is about 960 ms of clock time. This must cover the whole intro
        // for the state to stop and every offset to settle.
        StartApp.drawFrames(60);
        assertFalse(manager.getEffectState().isRunning());
        for (EffectGroup group : groups) {
            // The sum of both absolute offsets is compared with zero tolerance, so x and y must
            // each be exactly 0.
            assertEquals(0, Math.abs(group.getOffset().x) + Math.abs(group.getOffset().y), 0);
        }
    }

    @Test
    public void labelledKeysShowTheirLabelAtTheirCentreAndSwapItWhilePressed() throws Exception {
        // Lets the intro finish first, so the sprites sit at rest.
        StartApp.drawFrames(60);
        Key q = keyboard.getKeyboard().getKey('q');
        EffectSprite sprite = group(q).getFirstSprite();
        assertTrue(group(q).isVisible());
        // A GL texture id of 0 names no texture, so a non-zero id shows the atlas reached the GPU.
        assertNotEquals("the label atlas is uploaded", 0, sprite.texture().getInfo().getId());
        AtlasRegion label = sprite.getTexture();
        touch(MotionEvent.ACTION_DOWN, q);
        StartApp.drawFrames(1);
        // One frame after the press, the sprite draws a different atlas region.
        assertNotSame(label, sprite.getTexture());
        // Treats floats 0/1 and 9/10 as the x/y of the first and fourth vertex, at three floats
        // per vertex. Their midpoint plus the sprite position must be the key centre. For example,
        // a key at x 20 with width 60 must give 50.
        FloatBuffer quad = (FloatBuffer) field(EffectSprite.class, sprite, "points");
        assertEquals(q.getX() + q.getWidth() / 2f, sprite.position().x + (quad.get(0) + quad.get(9)) / 2, 0.01);
        // The key centre is negated for y, because the sprite space grows upwards from the top. A
        // key at y 200 with height 100 must land at -250.
        assertEquals(-(q.getY() + q.getHeight() / 2f), sprite.position().y + (quad.get(1) + quad.get(10)) / 2, 0.01);
        touch(MotionEvent.ACTION_UP, q);
        // Release restores the very same region object at once, without waiting for a frame.
        assertSame(label, sprite.getTexture());

        // the delete key has no label: held through a frame, it draws nothing and crashes nothing
        Key delete = keyboard.getKeyboard().getKey(-5);
        assertNull(group(delete).getFirstSprite());
        touch(MotionEvent.ACTION_DOWN, delete);
        StartApp.drawFrames(1);
        touch(MotionEvent.ACTION_UP, delete);
    }

    @Test
    public void aPressShowingItsPreviewKeepsTheKeyGroups() {
        // Taken before the press, so the identity check below proves q's group was not rebuilt.
        EffectSprite sprite = group(keyboard.getKeyboard().getKey('q')).getFirstSprite();
        // Pressing w shows its preview over the keyboard. The two frames let that preview be laid
        // out and drawn.
        touch(MotionEvent.ACTION_DOWN, keyboard.getKeyboard().getKey('w'));
        StartApp.drawFrames(2);
        assertSame(sprite, group(keyboard.getKeyboard().getKey('q')).getFirstSprite());
    }

    @Test
    public void bubblesOfTheExtraGroupFallInsideTheViewsWalls() throws Exception {
        // Gravity along +y at 9.8 should pull the bubbles toward the floor of the view.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[] {0, 9.8f, 0}).build());
        // 120 frames is about 1.92 s of clock time for the bubbles to fall.
        StartApp.drawFrames(120);
        EffectLayer extra = (EffectLayer) field(GlEffectManager.class, manager, "extraGroup");
        // The first effect of the extra layer is the impl EffectGroup, a different class from the
        // imported glEffect EffectGroup, hence the full name. Its first child is the bubble
        // effect.
        BaseEffect bubbles = ((List<BaseEffect>) field(com.android.inputmethod.keyboard.glEffect.effect.impl.EffectGroup.class,
                extra.getEffects().get(0), "children")).get(0);
        BubbleSprite batch = (BubbleSprite) bubbles.getContent().getChildAt(0);
        GLView view = GLEngine.peekInstance().getContentView().findViewById(R.id.bg_view);
        // A draw time above 1 shows the layer kept drawing through the frames above.
        assertTrue(extra.getDrawListener().getTime() > 1);
        float heights = 0;
        // Checks the first nine sprites. x is measured from the view's centre, and y is shifted by
        // half the height into 0..height. For example, with height 400, y -150 becomes 50.
        for (int i = 0; i < 9; i++) {
            assertTrue(Math.abs(batch.getSprite(i).getX()) < view.getWidth() / 2f);
            float y = batch.getSprite(i).getY() + view.getHeight() / 2f;
            assertTrue("inside the view: " + y, y > 0 && y < view.getHeight());
            heights += y;
        }
        // The mean shifted y must sit in the lowest quarter. With height 400, the nine values must
        // average under 100.
        assertTrue("fallen to the floor", heights / 9 < view.getHeight() / 4f);
    }

    @Test
    public void typingSetsTheGlowShaderParametersAndTheKeyDrawsWithIt() {
        // Collects every shader call made during the frame; containsAll below ignores their order
        // and any repeats.
        final List<String> set = new ArrayList<>();
        DrawableRegistry registry = manager.getRenderer().getScene().getDrawableRegistry();
        // Replaces the shader the registry hands to drawables with one that only records its
        // calls.
        registry.setCustomShader(new EffectShader("", "") {
            public void setResolution(int width, int height) {
                set.add("resolution " + width + "x" + height);
            }

            public void setColors(float[] colors) {
                set.add("colours");
            }

            public void setTime(float time) {
                set.add("time");
            }

            public void setFloatParams(float[] params) {
                set.add("params " + Arrays.toString(params));
            }

            public void setTouches(int count, float[] touches) {
                set.add("touches");
            }

            public void onShaderBind(Node caller) {
                set.add("bind " + caller.getClass().getSimpleName());
            }
        });
        Key h = keyboard.getKeyboard().getKey('h');
        touch(MotionEvent.ACTION_DOWN, h);
        StartApp.drawFrames(1);
        // The resolution must equal the pressed key's size, both parameter arrays must be sent,
        // and the shader must be bound by an EffectSprite.
        assertTrue(set.toString(), set.containsAll(List.of("resolution " + h.getWidth() + "x" + h.getHeight(),
                "colours", "time", "touches", "params [40.0, 3.0]", "params [20.0, 1.0]", "bind EffectSprite")));
    }

    @Test
    public void aDragFiresTheEffectsThatFollowAMovingTouch() throws Exception {
        EffectLayer ripple = (EffectLayer) field(GlEffectManager.class, manager, "rippleGroup");
        // The second effect of the ripple layer holds a particle system; its first emitter is
        // watched.
        ParticleSystem sparks = (ParticleSystem) ripple.getEffects().get(1).getContent();
        ParticleEmitter emitter = ((List<ParticleEmitter>) field(ParticleSystem.class, sparks, "emitters")).get(0);
        Key a = keyboard.getKeyboard().getKey('a');
        // dx runs 0, 40, ... 240: one down then six moves, 240 px to the right along the top edge
        // of key a.
        for (int dx = 0; dx <= 240; dx += 40) {
            keyboard.onTouchEvent(MotionEvent.obtain(0, 0, dx == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    a.getX() + dx, a.getY(), 0));
        }
        StartApp.drawFrames(1);
        // After one frame the emitter holds spawners, so the drag set it emitting.
        assertFalse(((List<?>) field(ParticleEmitter.class, emitter, "spawners")).isEmpty());
    }
}
