/*
 * Exercises the GL effect system on the loaded theme. This covers GlEffectManager with its key,
 * main and overlay groups, EffectFactory building effects from EffectConfig, each effect kind,
 * EffectGroup sprite placement and pooling, and the intro run by EffectState. load creates the GL
 * engine, loads the theme and builds a fresh manager and EffectLayer for every test, and release
 * unloads the theme afterwards. RecordingGLES20 replaces GLES20 so shader uniforms and blend calls
 * can be compared as strings. recorder effects append touch, show and hide events to seen, and
 * frames advances the shadow clock and runs EngineThread tasks to simulate frames.
 */
package com.android.inputmethod.keyboard.glEffect;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.*;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.glEffect.background.BackgroundGlowEffect;
import com.android.inputmethod.keyboard.glEffect.effect.*;
import com.android.inputmethod.keyboard.glEffect.effect.impl.*;
import com.android.inputmethod.keyboard.glEffect.effect.sprite.EffectSprite;
import com.android.inputmethod.keyboard.glEffect.view.GlEffectView;
import com.android.inputmethod.theme.*;
import com.badlogic.gdx.math.Vector2;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.node.*;
import com.cmcm.gl.engine.c3dengine.particle.ParticleSystem;
import com.cmcm.gl.engine.math.Point2f;
import com.cmcm.gl.engine.render.RenderType;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.engine.state.GlState;
import com.cmcm.gl.engine.texture.atlas.AtlasRegion;
import com.cmcm.support.app.AppGlobals;
import com.fx.engine.core.EffectScene;
import com.fx.engine.core.util.ViewportOffset;
import com.google.gson.JsonObject;
import com.touchfx.gl.core.input.TouchInput;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;

/** The effect manager, effects from config, each effect kind, keys and the intro. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlEffectsTest.RecordingGLES20.class)
public class GlEffectsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();
    private final Key key = new Key(0, 'a', "a", 0, null, 1, 0);
    private ThemeAssets theme;
    private GlEffectManager manager;
    private EffectLayer layer;

    /** GLES20 giving each uniform name its own location, recording the values and blend functions set. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        static final List<String> names = new ArrayList<>();
        static final Map<String, String> uniforms = new HashMap<>();
        static final List<String> blends = new ArrayList<>();

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            names.add(name);
            return names.size() - 1;
        }

        @Implementation
        protected static void glUniform1fv(int location, int count, float[] v, int offset) {
            // Records the first count floats as a list string; the 3fv and 4fv variants widen
            // count to the float count, so a vec4 is kept whole, e.g. "[0.2, 0.4, 0.6, 1.0]".
            uniforms.put(names.get(location), Arrays.toString(Arrays.copyOf(v, count)));
        }

        @Implementation
        protected static void glUniform3fv(int location, int count, float[] v, int offset) {
            glUniform1fv(location, count * 3, v, offset);
        }

        @Implementation
        protected static void glUniform4fv(int location, int count, float[] v, int offset) {
            glUniform1fv(location, count * 4, v, offset);
        }

        @Implementation
        protected static void glUniform2f(int location, float x, float y) {
            uniforms.put(names.get(location), x + "," + y);
        }

        @Implementation
        protected static void glBlendFunc(int src, int dst) {
            blends.add(src + "," + dst);
        }
    }

    @Before
    public void load() {
        GLEngine.getInstance(app, false);
        ThemeManager.getInstance().load(app);
        theme = ThemeManager.getInstance().getCurrentTheme();
        manager = new GlEffectManager(app, theme);
        layer = new EffectLayer(manager, theme);
        RecordingGLES20.blends.clear();
    }

    @After
    public void release() {
        ThemeManager.getInstance().release();
    }

    /**
     * A pooled EffectGroup named name with one 40x20 sprite centred at (x, y), textured with the
     * given region.
     */
    private static EffectGroup group(String name, float x, float y, AtlasRegion texture) {
        EffectGroup group = EffectGroup.obtain();
        group.setName(name);
        EffectSprite sprite = new EffectSprite(40, 20, texture);
        sprite.getCenter().set(x, y, 0);
        group.addSprite(sprite);
        return group;
    }

    /**
     * One frame is 16 ms on the shadow clock followed by running queued EngineThread tasks; 45
     * frames are 720 ms.
     */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            EngineThread.getInstance().runTasks();
        }
    }

    private static EffectConfig config(int type, String label) {
        EffectConfig config = new EffectConfig();
        config.effectType = type;
        config.label = label;
        config.children = new ArrayList<>();
        return config;
    }

    /** An effect that records its touches, shows and hides under name. */
    private BaseEffect recorder(EffectLayer host, String name, EffectConfig config) {
        BaseEffect effect = new BaseEffect(host, config) {
            @Override
            public void onTouch(float x, float y) {
                seen.add(name + x + "," + y);
            }

            @Override
            public void onShow() {
                seen.add(name + "shown");
            }

            @Override
            public void onHide() {
                seen.add(name + "hidden");
            }
        };
        effect.setContent(new ImageNode(100, 50));
        return effect;
    }

    private void record(EffectLayer host, String name) {
        host.addEffect(recorder(host, name, new EffectConfig()));
    }

    /**
     * Reads a private field by reflection from the class that declares it.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void buildsEachTypeWithItsShaderTexturesPlacementAndDrawMode() {
        // Pairs of effect type and the class EffectFactory must return; 4 and 7 both build
        // AtlasEffect. The impl EffectGroup is named in full because the glEffect EffectGroup
        // shares the short name.
        Object[] joins = {1, SpriteEffect.class, 3, DrawableEffect.class, 4, AtlasEffect.class, 5, ObservingEffect.class,
                6, ShaderEffect.class, 7, AtlasEffect.class, 8, com.android.inputmethod.keyboard.glEffect.effect.impl.EffectGroup.class, 28, ClipEffect.class};
        for (int i = 0; i < joins.length; i += 2) {
            int type = (Integer) joins[i];
            // Type 1 gets a sprite image, type 6 a bubbles json and every other type the spark
            // particle file.
            String label = type == 1 ? "sprite.png" : type == 6 ? "bubbles.json" : "spark/spark.p";
            assertSame(joins[i + 1], EffectFactory.createEffect(layer, theme, config(type, label)).getClass());
        }
        // Type 20 has no effect class, so the factory returns null.
        assertNull(EffectFactory.createEffect(layer, theme, config(20, null)));

        EffectConfig config = config(1, "sprite.png");
        config.vertexShader = "effect.vert";
        config.fragmentShader = "effect.frag";
        config.texture = "noise.png";
        // The two comma-separated wrap modes set the S and T wrap in that order.
        config.wrapMode = "GL_REPEAT,GL_MIRRORED_REPEAT";
        config.position = new Point2f(5, 120, 0);
        config.rotation = new Point2f(0, 0, 30);
        config.scale = new Point2f(2, 2, 1);
        Node node = EffectFactory.createEffect(layer, theme, config).getContent();
        assertTrue(node.getCustomShader() instanceof EffectShader);
        assertEquals(GLES20.GL_REPEAT, node.texture().getWrapS());
        assertEquals(GLES20.GL_MIRRORED_REPEAT, node.texture().getWrapT());
        // Config y is flipped into GL space: 120 becomes −120.
        assertEquals(-120, node.position().y, 0);
        assertEquals(30, node.rotation().z, 0);
        assertEquals(2, node.scale().x, 0);
        config.effectType = 3;
        // Built as type 3, the same config keeps scale 1, so the configured scale is not applied.
        assertEquals(1, EffectFactory.createEffect(layer, theme, config).getContent().scale().x, 0);
        config.drawMode = "POINTS";
        assertEquals(RenderType.POINTS, EffectFactory.toRenderType(config));
    }

    @Test
    public void filtersTouchesByModeAndRefiresMovesPastTheDistance() {
        // The expected records shift x by 1 and report y as −(y + 10), e.g. (35, 100) becomes
        // "36.0,-110.0".
        EffectConfig config = config(0, null);
        config.alpha = 1;
        config.offset = 10;
        config.speed = 20;
        BaseEffect effect = recorder(layer, "", config);
        effect.dispatchMotionEvent(event(ACTION_DOWN, 0, 0), false);
        // Moves refire only after covering the speed distance of 20 from the last recorded point:
        // 25 − 0 passes, 35 − 25 = 10 does not, and the jump to y 100 does.
        effect.dispatchMotionEvent(event(ACTION_MOVE, 25, 0), true);
        effect.dispatchMotionEvent(event(ACTION_MOVE, 35, 0), true);
        effect.dispatchMotionEvent(event(ACTION_MOVE, 35, 100), true);
        // After the visibility flag and colour mode change, the five remaining events are expected
        // to add exactly two records, both "1.0,-10.0" rather than at x 50.
        config.visible[0] = false;
        config.color.mode = 2;
        effect.dispatchMotionEvent(event(ACTION_UP, 50, 0), true);
        effect.dispatchMotionEvent(event(ACTION_UP, 50, 0), false);
        config.color.mode = 1;
        config.color.actions = new int[] {ACTION_DOWN};
        effect.dispatchMotionEvent(event(ACTION_UP, 50, 0), true);
        effect.dispatchMotionEvent(event(ACTION_DOWN, 50, 0), false);
        effect.dispatchMotionEvent(event(ACTION_DOWN, 50, 0), true);
        assertEquals(List.of("1.0,-10.0", "26.0,-10.0", "36.0,-110.0", "1.0,-10.0", "1.0,-10.0"), seen);
    }

    @Test
    public void feedsTheShaderUniformsDrawsWithTheBlendAndFollowsTheRegistry() {
        EffectConfig config = config(0, null);
        config.scales = new float[] {40, 3};
        config.colors = new int[] {0xFF336699};
        config.blendMode = "GL_ONE,GL_ONE_MINUS_SRC_ALPHA";
        BaseEffect effect = recorder(layer, "", config);
        Node node = effect.getContent();
        node.position().set(7, -4, 0);
        EffectShader shader = new EffectShader("v", "f");
        node.setCustomShader(shader);
        shader.bind(node);
        effect.applyShaderParams(node);
        effect.dispatchMotionEvent(event(ACTION_DOWN, 30, 20), false);
        effect.applyShaderParams(node);
        Map<String, String> set = RecordingGLES20.uniforms;
        assertEquals("100.0,50.0", set.get("u_resolution"));
        assertEquals("[40.0, 3.0]", set.get("u_floatparams"));
        // Colour bytes become floats in r, g, b, a order, each over 255: 0x33 = 51 gives 0.2.
        assertEquals("[0.2, 0.4, 0.6, 1.0]", set.get("u_colors"));
        // One down at (30, 20) fills the first three-float touch slot and the first of five
        // intensity slots.
        assertEquals("[23.0, -24.0, 0.0]", set.get("u_touches"));
        assertEquals("[0.3, 0.0, 0.0, 0.0, 0.0]", set.get("u_intensities"));

        // Rendering with the blend string and then with an empty one is expected to record the
        // parsed GL_ONE pair followed by "0,0".
        effect.render();
        config.blendMode = "";
        recorder(layer, "", config).render();
        assertEquals(List.of(GLES20.GL_ONE + "," + GLES20.GL_ONE_MINUS_SRC_ALPHA, "0,0"), RecordingGLES20.blends);

        new DrawableEffect(layer, config(3, null));
        new ObservingEffect(layer, config(5, null));
        // Once the scene's drawable registry holds the shader and a 64x32 drawable, u_resolution
        // follows the drawable's size.
        manager.getRenderer().getScene().getDrawableRegistry().setCustomShader(shader);
        manager.getRenderer().getScene().getDrawableRegistry().setDrawable(new ImageNode(64, 32));
        assertEquals("64.0,32.0", set.get("u_resolution"));
    }

    @Test
    public void atlasEffectPacksTheThemeParticleFramesAndBlendsAdditively() {
        EffectConfig config = config(4, "spark/spark.p");
        ParticleSystem system = (ParticleSystem) new AtlasEffect(theme, layer, config).getContent();
        // Building the atlas effect sets these config fields itself.
        assertTrue(config.blend);
        assertEquals(GLES20.GL_ONE, config.textureFilter);
        assertEquals(GLES20.GL_ONE, config.duration);
        AtlasEffect.AtlasTexture atlas = (AtlasEffect.AtlasTexture) system.texture();
        // The frame named in the particle file is found under the particle's folder; uploading the
        // atlas gives the region its texture coordinates.
        assertEquals("spark/spark.png", atlas.getAtlas().getRegions().get("spark.png").path);
        atlas.upload();
        assertNotNull(system.getRegion("spark.png").uvs);
    }

    @Test
    public void clipEffectClipsSleepsOffsetsItsGlowAndReleasesIt300msLater() throws Exception {
        int[] flushes = {0};
        // Counts flush calls on the theme's draw commander.
        theme.setDrawCommander(new GlEffectView(app, null) {
            @Override
            public void flush() {
                flushes[0]++;
            }
        });
        // forceClip off and autoSleep on, in a second layer, so the two layers' commands can be
        // compared after one frame each.
        EffectConfig sleeping = config(28, null);
        sleeping.jsonParams = new JsonObject();
        sleeping.jsonParams.addProperty("forceClip", false);
        sleeping.jsonParams.addProperty("autoSleep", true);
        EffectLayer other = new EffectLayer(manager, theme);
        GLDrawable command = (GLDrawable) field(EffectLayer.class, layer, "drawCommander");
        new ClipEffect(other, sleeping).prepareFrame(command, new DrawNode());
        ClipEffect clip = new ClipEffect(layer, config(28, null));
        clip.prepareFrame(command, new DrawNode());
        // The default clip keeps clipping, the sleeping one skips its clip, and exactly one flush
        // happens.
        assertFalse(command.skipClip());
        assertTrue(((GLDrawable) field(EffectLayer.class, other, "drawCommander")).skipClip());
        assertEquals(1, flushes[0]);
        GlState.reset();
        // After GlState is reset, drawing the clip content pushes its y offset into
        // ViewportOffset.
        clip.setYOffset(-120);
        clip.getContent().dispatchDraw();
        assertEquals(-120, ViewportOffset.getOffsetY(), 0);

        CountDownLatch loaded = new CountDownLatch(1);
        // Blocks until a task on the background runner has run before the glow scene is read.
        AppGlobals.getInstance().runInBackground(loaded::countDown);
        loaded.await();
        EffectScene scene = (EffectScene) field(BackgroundGlowEffect.class, clip.getContent(), "glowScene");
        // Release is deferred: at 299 ms the glow scene is still live, at 300 ms it has been
        // released.
        clip.onRelease();
        ShadowSystemClock.advanceBy(Duration.ofMillis(299));
        EngineThread.getInstance().runTasks();
        assertFalse(scene.isReleased());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        EngineThread.getInstance().runTasks();
        assertTrue(scene.isReleased());
    }

    @Test
    public void effectGroupPassesOnToItsChildrenAndEasesItsRotation() {
        var group = new com.android.inputmethod.keyboard.glEffect.effect.impl.EffectGroup(layer, config(8, null));
        group.addChild(recorder(layer, "", config(0, null)));
        // Touch, show and hide all reach the child, which records them with an empty prefix.
        group.dispatchMotionEvent(event(ACTION_DOWN, 1, 1), false);
        group.onShow();
        group.onHide();
        assertEquals(List.of("1.0,-1.0", "shown", "hidden"), seen);
        group.getContent().rotation().z = 10;
        // One frame with no draw commander moves rotation z from 10 to 7.
        group.prepareFrame(null, new DrawNode());
        assertEquals(7, group.getContent().rotation().z, 1e-4);
    }

    @Test
    public void shaderEffectGravityFollowsTheGravitySensorAndSpriteEffectTheThemeDrawable() throws Exception {
        SensorManager sensors = (SensorManager) GLEngine.peekInstance().getContext()
                .getSystemService(Context.SENSOR_SERVICE);
        // A gravity sensor is added so the shader effect has one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        EffectConfig sized = config(6, "bubbles.json");
        sized.x = 300;
        sized.y = 100;
        ShaderEffect effect = new ShaderEffect(layer, sized);
        Node scene = effect.getContent();
        effect.prepareFrame((GLDrawable) field(EffectLayer.class, layer, "drawCommander"), new DrawNode());
        // The 300x100 size puts the scene at half of each: x 150 and, flipped, y −50.
        assertEquals(150, scene.position().x, 0);
        assertEquals(-50, scene.position().y, 0);
        // Sensor values (2, 4) are expected at the scene as (−1, −2), with both signs flipped as
        // well as halved.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[] {2, 4, 0}).build());
        // bubbles.json damps gravity by half
        assertEquals(new Vector2(-1, -2), field(scene.getClass().getSuperclass(), scene, "gravity"));

        List<Node> got = new ArrayList<>();
        // The sprite effect hands its node to the callback; its 16 px width comes from the theme's
        // drawable.
        new SpriteEffect(layer, config(1, "sprite.png")).forwardEvent(got::add);
        assertEquals(16, ((ImageNode) got.get(0)).width(), 0);
    }

    @Test
    public void layerPreparesDrawsShowsAndHidesThroughItsCommand() throws Exception {
        EffectConfig config = config(0, null);
        config.blendMode = "GL_ONE,GL_ONE";
        layer.addEffect(recorder(layer, "", config));
        GLDrawable command = (GLDrawable) field(EffectLayer.class, layer, "drawCommander");
        // The first prepare and draw, while visible, are expected to record the "1,1" blend.
        command.prepare(new DrawNode());
        command.draw(new DrawNode());
        layer.start();
        layer.dispatchTouch(event(ACTION_DOWN, 1, 1), false);
        layer.setVisible(false);
        // setVisible(false) does not stop touches until the next prepare: this touch is recorded,
        // the one after the second prepare and draw is not.
        layer.dispatchTouch(event(ACTION_DOWN, 1, 1), false);
        command.prepare(new DrawNode());
        command.draw(new DrawNode());
        layer.dispatchTouch(event(ACTION_DOWN, 1, 1), false);
        // A second stop adds no second "hidden".
        layer.stop();
        layer.stop();
        assertEquals(List.of("shown", "1.0,-1.0", "1.0,-1.0", "hidden"), seen);
        assertEquals(List.of("1,1", "0,0"), RecordingGLES20.blends);
    }
    @Test
    public void buildsTheGroupsWithOneClipLayerOrAClipEffectInItsPlace() {
        // A type 28 layer added after the theme's own ripple layer.
        Layer second = new Layer();
        second.eoinfo = new EffectConfig();
        second.eoinfo.effectType = 28;
        ArrayList<Layer> ripple = theme.getRippleEffect().layers.lists;
        ripple.add(second);
        manager = new GlEffectManager(app, theme);
                // Key group one effect, main two and a SpriteEffect first in the overlay; the
                // ripple list keeps both layers, getEffect stays null and nothing is started.
                assertEquals(1, manager.getKeyLayerGroup().getEffects().size());
        assertEquals(2, manager.getMainGroup().getEffects().size());
        assertTrue(manager.getOverlay().getEffects().get(0) instanceof SpriteEffect);
        assertEquals(2, ripple.size());
        assertNull(manager.getEffect());
        assertFalse(manager.isStarted());

        ripple.remove(0);
        // With one ripple layer and inline set, the manager has its own effect and a special layer
        // and is still not started; with ripple null it still builds the effect.
        theme.getEffects().inline = true;
        manager = new GlEffectManager(app, theme);
        assertNotNull(manager.getEffect());
        assertTrue(manager.hasSpecialLayer());
        assertFalse(manager.isStarted());

        theme.getEffects().ripple = null;
        assertNotNull(new GlEffectManager(app, theme).getEffect());
    }

    @Test
    public void defaultsTheKeyGroupAndOverlayAndStartsWithoutAClipLayer() {
        // Without key, overlay and main entries and with the ripple layer gone, the groups stay
        // empty, handleKeyEvent returns false and the manager starts itself.
        theme.getEffects().key = null;
        theme.getEffects().overlay = null;
        theme.getEffects().main = null;
        theme.getRippleEffect().layers.lists.remove(0);
        // The listener is removed right after construction, so "ready" can only have been sent
        // during it.
        ThemeManager.ThemeListener listener = () -> seen.add("ready");
        ThemeManager.getInstance().addListener(listener);
        manager = new GlEffectManager(app, theme);
                ThemeManager.getInstance().removeListener(listener);
        assertTrue(manager.getKeyLayerGroup().getEffects().isEmpty());
        assertTrue(manager.getOverlay().getEffects().isEmpty());
        assertFalse(manager.handleKeyEvent(key));
        assertTrue(manager.isStarted());
        assertEquals(List.of("ready"), seen);
    }

    @Test
    public void dispatchesTouchesInOrderThenUpdatesTouchInput() {
                record(manager.getOverlay(), "overlay");
        record(manager.getMainGroup(), "main");
        record(manager.getKeyLayerGroup(), "key");
        MotionEvent down = MotionEvent.obtain(0, 0, ACTION_DOWN, 30.7f, 40.2f, 0);
        manager.onTouchEvent(down, false);
        // Order is key, main, overlay, each with y negated.
        assertEquals(List.of("key30.7,-40.2", "main30.7,-40.2", "overlay30.7,-40.2"), seen);
        assertTrue(TouchInput.pressed);
        // TouchInput holds whole pixels: 30.7 becomes 30 and y is the raw y cast to int; ACTION_UP
        // clears pressed.
        assertEquals(30, TouchInput.x, 0);
        assertEquals((int) down.getRawY(), TouchInput.y, 0);
        manager.onTouchEvent(MotionEvent.obtain(0, 0, ACTION_UP, 8, 9, 0), false);
        assertFalse(TouchInput.pressed);
    }

    @Test
    public void handsKeysToTheRendererAndTheMainGroupThenPausesAndReleases() {
                AtlasRegion normal = new AtlasRegion();
        AtlasRegion pressed = new AtlasRegion();
        EffectSprite sprite = new EffectSprite(40, 20, normal);
        EffectGroup group = new EffectGroup();
        group.setKey(key);
        group.addSprite(sprite);
        group.addPressedTexture(pressed);
        group.addNormalTexture(normal);
        manager.getRenderer().getKeyLayout().getGroups().add(group);
        // Pressing swaps the group's sprite to its pressed texture; releasing restores the normal
        // one.
        manager.pressKey(key);
        assertSame(pressed, sprite.getTexture());
        manager.releaseKey(key);
        assertSame(normal, sprite.getTexture());

        record(manager.getMainGroup(), "main");
        record(manager.getOverlay(), "overlay");
        // handleKeyEvent touches the main group at the key's origin (y −0.0) and returns true.
        assertTrue(manager.handleKeyEvent(key));
        // prepare shows main and overlay, pause hides both, resume shows both again, and onRelease
        // hides only main.
        manager.prepare();
        manager.pause();
        manager.resume();
        manager.onRelease();
        assertEquals(List.of("main0.0,-0.0", "mainshown", "overlayshown", "mainhidden", "overlayhidden", "mainshown",
                "overlayshown", "mainhidden"), seen);
    }
    @Test
    public void placesSpritesRelativeToTheFirstAndPoolsGroupsAndKeyEvents() {
        EffectGroup group = group("q", 100, -50, new AtlasRegion());
        EffectSprite first = group.getFirstSprite();
        EffectSprite second = new EffectSprite(40, 20, new AtlasRegion());
        second.getCenter().set(130, -40, 0);
        group.addSprite(second);
        // Adding a second sprite keeps its 30 px x distance from the first and sets its centre x
        // to the first's, 100.
        assertEquals(100, second.getCenter().x, 0);
        group.getOffset().set(5, 5, 0);
        group.setAlpha(0.5f);
        group.draw();
        // First sprite: centre plus offset minus half width, 100 + 5 − 20 = 85; y: −50 + 5 + half
        // height 10 = −35.
        assertEquals(100 + 5 - 20, first.position().x, 0);
        assertEquals(-50 + 5 + 10, first.position().y, 0);
        // The second sits at the first's centre plus offset plus its kept 30: 135.
        assertEquals(100 + 5 + 30, second.position().x, 0);
        // Group alpha 0.5 scales to 0.5 × 255 = 127.5.
        assertEquals(127.5f, second.alpha(), 0);
        EffectGroup.recycle(group);
        // Recycling returns the group to the pool; the next obtain hands back the same object
        // emptied of sprites.
        assertSame(group, EffectGroup.obtain());
        assertNull(group.getFirstSprite());

        PooledKeyEvent event = PooledKeyEvent.obtain(29, new Key(0, 'a', "a", 0, null, 1, 0));
        event.execute();
        // execute leaves keyCode −1, and obtain reuses the same event object.
        assertEquals(-1, event.keyCode);
        assertSame(event, PooledKeyEvent.obtain(30, null));
    }

    @Test
    public void introFadesTheKeyLayerInAndDropsEachKeyFromTheCentre() {
        AtlasRegion a = new AtlasRegion();
        KeyEffectRenderer.KeyLayout layout = manager.getRenderer().getKeyLayout();
        // The offsets below match a layout centre of (540, −200) in this y-up space.
        layout.setSize(1080, 400);
        EffectGroup keyA = group("a", 100, -100, a);
        EffectGroup keyB = group("b", 900, -300, new AtlasRegion());
        layout.getGroups().add(keyA);
        layout.getGroups().add(keyB);
        Node keyEffect = manager.getKeyLayerGroup().getEffects().get(0).getContent();

        EffectState state = manager.getEffectState();
        // Starting hides the key effect (alpha 0) and offsets each key to the centre: keyA 540 −
        // 100 = 440 in x, keyB −200 − (−300) = 100 in y.
        state.start();
        assertTrue(state.isRunning());
        assertEquals(0, keyEffect.alpha(), 0);
        assertEquals(440, keyA.getOffset().x, 0);
        assertEquals(100, keyB.getOffset().y, 0);
        // 45 frames (720 ms) is mid fade; 60 more (1680 ms in all) finish it.
        frames(45);
        assertTrue(keyEffect.alpha() > 0 && keyEffect.alpha() < 255);
        frames(60);
        assertEquals(255, keyEffect.alpha(), 0);
        assertEquals(0, keyA.getOffset().x, 0);
        assertEquals(0, keyB.getOffset().y, 0);
        // At the end the offsets are 0, the first texture and full alpha are back, and the state
        // has stopped running.
        assertSame(a, keyA.getFirstSprite().getTexture());
        assertEquals(255, keyB.getFirstSprite().alpha(), 0);
        assertFalse(state.isRunning());
    }
}
