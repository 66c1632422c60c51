/*
 * Loads emitters with libGDX's own reader, then copies each one's settings into this engine's
 * ParticleEmitter. The libGDX value objects are wrapped in ParticleChannel, ParticleRange,
 * ColorChannel and EmitterShape. parse reads until the stream ends. It always closes the reader,
 * which also closes the stream passed in, whether reading succeeds or throws.
 */
package com.cmcm.gl.engine.c3dengine.particle.parser;

import com.cmcm.gl.engine.c3dengine.particle.ParticleEmitter;
import com.cmcm.gl.engine.c3dengine.particle.util.values.ColorChannel;
import com.cmcm.gl.engine.c3dengine.particle.util.values.EmissionMode;
import com.cmcm.gl.engine.c3dengine.particle.util.values.EmitterShape;
import com.cmcm.gl.engine.c3dengine.particle.util.values.ParticleChannel;
import com.cmcm.gl.engine.c3dengine.particle.util.values.ParticleRange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a particle file in the text format of libGDX's particle editor, one or more emitters
 * separated by a blank line, into ParticleEmitters. The emitter's life becomes particleLifetime
 * (in ms), its emission emissionRate (per second), its wind and gravity the
 * accelerations, its image paths the frame names and "additive" the active flag.
 */
public class ParticleParser {

    public static List<ParticleEmitter> parse(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        List<ParticleEmitter> emitters = new ArrayList<ParticleEmitter>();
        try {
            do {
                // Each libGDX constructor call reads one emitter's lines, and the readLine in the
                // loop test then consumes the blank separator, ending the loop at end of stream.
                // The first emitter is read before any check, so the stream must hold at least
                // one.
                emitters.add(convert(new com.badlogic.gdx.graphics.g2d.ParticleEmitter(reader)));
            } while (reader.readLine() != null);
        } finally {
            reader.close();
        }
        return emitters;
    }

    private static ParticleEmitter convert(com.badlogic.gdx.graphics.g2d.ParticleEmitter source) {
        // The sprite capacity is the emitter's maximum particle count from the file.
        ParticleEmitter emitter = new ParticleEmitter(source.getMaxParticleCount());
        emitter.active = source.isAdditive();
        emitter.duration = new ParticleRange(source.getDuration());
        // The channels hold the libGDX values themselves, since ParticleChannel keeps the
        // reference it is given.
        emitter.particleLifetime = new ParticleChannel(source.getLife());
        emitter.emissionRate = new ParticleChannel(source.getEmission());
        emitter.scaleX = new ParticleChannel(source.getXScale());
        emitter.scaleY = new ParticleChannel(source.getYScale());
        emitter.rotation = new ParticleChannel(source.getRotation());
        emitter.speed = new ParticleChannel(source.getVelocity());
        emitter.angle = new ParticleChannel(source.getAngle());
        emitter.accelX = new ParticleChannel(source.getWind());
        emitter.accelY = new ParticleChannel(source.getGravity());
        emitter.alpha = new ParticleChannel(source.getTransparency());
        emitter.color = new ColorChannel(source.getTint());
        emitter.offsetX = new ParticleRange(source.getXOffsetValue());
        emitter.offsetY = new ParticleRange(source.getYOffsetValue());
        emitter.spawnX = new ParticleChannel(source.getSpawnWidth());
        emitter.spawnY = new ParticleChannel(source.getSpawnHeight());
        emitter.shape = new EmitterShape(source.getSpawnShape());
        // valueOf needs EmissionMode's names to match libGDX's sprite mode names exactly; any
        // other name throws IllegalArgumentException.
        emitter.mode = EmissionMode.valueOf(source.getSpriteMode().name());
        // A new list is filled from the paths, so the emitter does not share libGDX's path array.
        emitter.frameNames = new ArrayList<String>();
        for (String path : source.getImagePaths()) {
            emitter.frameNames.add(path);
        }
        return emitter;
    }
}
