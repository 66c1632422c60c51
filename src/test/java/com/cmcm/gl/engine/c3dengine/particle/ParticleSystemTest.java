/*
 * Checks the particle pipeline from parsed emitters to sprites: ParticleParser turns saved
 * emitters into engine emitters, and a ParticleSystem with a TextureAtlas turns a burst into
 * visible sprites. Frames are driven by advancing Robolectric's shadow clock by 16 ms and then
 * calling onDrawStart, so every timing expectation follows from that fixed step. A burst shows up
 * only once FrameClock.threadId names the current thread and the EngineThread task queue has run.
 */
package com.cmcm.gl.engine.c3dengine.particle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g2d.ParticleEmitter.SpawnShape;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter.SpriteMode;
import com.badlogic.gdx.utils.Array;
import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.particle.parser.ParticleParser;
import com.cmcm.gl.engine.c3dengine.particle.util.values.EmissionMode;
import com.cmcm.gl.engine.renderer.FrameClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest {

    /** Two emitters in the particle editor's text format, written by libGDX itself. */
    private static List<ParticleEmitter> parseFile() throws Exception {
        // Sets only what the assertions read back: a 200 ms duration, a 500 ms life, 50 per second
        // emission, speed 100 at 90 degrees, an x scale of 10, full transparency and a 40 by 20
        // ellipse spawn area.
        com.badlogic.gdx.graphics.g2d.ParticleEmitter fire = new com.badlogic.gdx.graphics.g2d.ParticleEmitter();
        fire.setMaxParticleCount(50);
        fire.getDuration().setLow(200);
        fire.getLife().setHigh(500);
        fire.getEmission().setHigh(50);
        fire.getVelocity().setActive(true);
        fire.getVelocity().setHigh(100);
        fire.getAngle().setActive(true);
        fire.getAngle().setHigh(90);
        fire.getXScale().setHigh(10);
        fire.getTransparency().setHigh(1);
        fire.getSpawnShape().setShape(SpawnShape.ellipse);
        fire.getSpawnWidth().setHigh(40);
        fire.getSpawnHeight().setHigh(20);
        fire.setImagePaths(Array.with("a.png", "b.png"));
        fire.setSpriteMode(SpriteMode.animated);
        fire.setAdditive(true);
        com.badlogic.gdx.graphics.g2d.ParticleEmitter smoke = new com.badlogic.gdx.graphics.g2d.ParticleEmitter();
        smoke.setImagePaths(Array.with("a.png"));
        smoke.setAdditive(false);
        StringWriter out = new StringWriter();
        fire.save(out);
        // The newline separates the two saved blocks, and the parser must return both emitters
        // from the one stream, in order.
        out.write("\n");
        smoke.save(out);
        return ParticleParser.parse(new ByteArrayInputStream(out.toString().getBytes()));
    }

    @Test
    public void parsesEveryEmitterOfAParticleEditorFile() throws Exception {
        List<ParticleEmitter> emitters = parseFile();

        assertEquals(2, emitters.size());
        ParticleEmitter fire = emitters.get(0);
        assertTrue(fire.active);
        assertEquals(List.of("a.png", "b.png"), fire.frameNames);
        assertEquals(EmissionMode.animated, fire.mode);
        assertEquals(SpawnShape.ellipse, fire.shape.type);
        // Lifetime and emission rate keep the high values set above, 500 and 50, as their range
        // end.
        assertEquals(500, fire.particleLifetime.getEnd(), 0);
        assertEquals(50, fire.emissionRate.getEnd(), 0);
        // The second emitter parses as inactive, and with no sprite mode set it gets
        // EmissionMode.single.
        assertTrue(!emitters.get(1).active);
        assertEquals(EmissionMode.single, emitters.get(1).mode);
    }

    @Test
    public void aBurstSpawnsInItsEllipseAnimatesItsSpritesAndGivesThemBack() throws Exception {
        ParticleSystem system = new ParticleSystem(20, true);
        ParticleSystem.TextureAtlas atlas = new ParticleSystem.TextureAtlas();
        atlas.addRegion("a.png", "fx/");
        atlas.addRegion("b.png", "fx/");
        // The two regions split one 64 by 32 texture into halves, so a.png covers u 0 to 0.5 and
        // b.png 0.5 to 1, as the uv arrays below show.
        atlas.getRegion("a.png").setRegion(32, 32, 0, 0, 64, 32);
        atlas.getRegion("b.png").setRegion(32, 32, 32, 0, 64, 32);
        system.setAtlas(atlas);
        system.addEmitter(parseFile().get(0));
        // With threadId at -1 the first frame after emitAll shows nothing; only after threadId
        // names this thread and the engine's tasks run does a frame show the first sprite.
        FrameClock.threadId = -1;

        system.emitAll(0, 0);
        frame(system);
        assertEquals(0, visible(system));

        FrameClock.threadId = Thread.currentThread().getId();
        EngineThread.getInstance().runTasks();
        frame(system);
        assertEquals(1, visible(system));
        Sprite first = system.getSprite(0);
        assertTrue(first.visible);
        // Inside the 40 by 20 ellipse, |x| is at most 20 and y lies within 10; the extra 2 allowed
        // above covers one 16 ms frame at speed 100, which is 1.6.
        assertTrue(Math.abs(first.x) <= 20 && first.y >= -10 && first.y <= 12);
        // scaleX comes from the x scale of 10, and alpha is transparency 1 scaled to 255.
        assertEquals(10, first.scaleX, 0);
        assertEquals(255, first.alpha, 0);
        // An animated sprite starts on a.png, the left half of the texture.
        assertArrayEquals(new float[] {0.5f, 1, 0, 1, 0.5f, 0, 0, 0}, first.uvs, 0);

        float y = first.y;
        // Twenty frames, 320 ms, keep the first particle inside its 500 ms life while it moves up
        // in y, the 200 ms emission fills more than five sprites, and the animation reaches b.png,
        // the right half.
        for (int i = 0; i < 20; i++) {
            frame(system);
        }
        assertTrue(first.y > y);
        assertTrue(visible(system) > 5);
        assertArrayEquals(new float[] {1, 1, 0.5f, 1, 1, 0, 0.5f, 0}, first.uvs, 0);

        // Forty more frames, 640 ms, take every particle past its 500 ms life, and emission
        // already stopped at 200 ms.
        for (int i = 0; i < 40; i++) {
            frame(system);
        }
        assertEquals(0, visible(system));
        // Twenty obtains succeed and the twenty-first returns null, so every dead particle's
        // sprite is back in the pool of 20.
        for (int i = 0; i < 20; i++) {
            system.obtainSprite();
        }
        assertNull(system.obtainSprite());
    }

    @Test
    public void aBurstKeepsItsOffsetItsAlphaRangeAndTheWholeEllipse() throws Exception {
        // At 50000 per second, one 16 ms frame asks for 800 particles, more than the 200 maximum,
        // so the whole pool fills at once.
        com.badlogic.gdx.graphics.g2d.ParticleEmitter source = new com.badlogic.gdx.graphics.g2d.ParticleEmitter();
        source.setMaxParticleCount(200);
        source.getDuration().setLow(200);
        source.getLife().setHigh(500);
        source.getEmission().setHigh(50000);
        source.getXOffsetValue().setActive(true);
        source.getXOffsetValue().setLow(30);
        source.getTransparency().setLow(0.5f);
        source.getTransparency().setHigh(0.5f);
        source.getSpawnShape().setShape(SpawnShape.ellipse);
        source.getSpawnWidth().setHigh(40);
        source.getSpawnHeight().setHigh(20);
        source.setImagePaths(Array.with("a.png"));
        StringWriter out = new StringWriter();
        source.save(out);
        ParticleSystem system = new ParticleSystem(200, true);
        ParticleSystem.TextureAtlas atlas = new ParticleSystem.TextureAtlas();
        atlas.addRegion("a.png", "fx/");
        atlas.getRegion("a.png").setRegion(32, 32, 0, 0, 32, 32);
        system.setAtlas(atlas);
        system.addEmitter(ParticleParser.parse(new ByteArrayInputStream(out.toString().getBytes())).get(0));
        FrameClock.threadId = Thread.currentThread().getId();
        system.emitAll(0, 0);
        EngineThread.getInstance().runTasks();
        frame(system);

        float highest = 0;
        for (int i = 0; i < 200; i++) {
            Sprite sprite = system.getSprite(i);
            // Dividing by the half axes, 20 and 10, around the offset centre (30, 0) turns the
            // ellipse test into dx² + dy² ≤ 1, with 0.001 allowed for float rounding.
            float dx = (sprite.x - 30) / 20;
            float dy = sprite.y / 10;
            assertTrue(sprite.visible && dx * dx + dy * dy <= 1.001f);
            assertEquals(127.5f, sprite.alpha, 0.01f);
            highest = Math.max(highest, Math.abs(sprite.y));
        }
        // A largest |y| above 7 of the 10 half height shows the points spread over the ellipse's
        // area, not bunched near its centre line.
        assertTrue("spread over the ellipse's height: " + highest, highest > 7);
    }

    /**
     * One engine frame: 16 ms of shadow clock time, then the system's per-frame update.
     */
    private static void frame(ParticleSystem system) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        system.onDrawStart();
    }

    /**
     * Counts only the first 20 sprites, the pool size of the burst test that uses it.
     */
    private static int visible(ParticleSystem system) {
        int count = 0;
        for (int i = 0; i < 20; i++) {
            count += system.getSprite(i).visible ? 1 : 0;
        }
        return count;
    }
}
