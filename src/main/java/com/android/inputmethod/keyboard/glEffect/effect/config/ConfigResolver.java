/*
 * Fills derived fields of an EffectConfig from its text. configure reads blendMode and init reads
 * wrapMode, and both name GLES20 constants that are looked up by reflection on the field name. An
 * unknown name throws IllegalArgumentException.
 */
package com.android.inputmethod.keyboard.glEffect.effect.config;

import android.opengl.GLES20;

import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;

/**
 * Turns the GL constant names of an effect config into the values render and the factory read.
 */
public class ConfigResolver {

    /**
     * blendMode "SRC,DST" (e.g. "GL_ONE,GL_ONE") turns blending on with those factors in
     * textureFilter and duration; an empty one turns it off.
     */
    public static void configure(EffectConfig config) {
        // Null and empty both mean no blending, and the factor fields are then left as they were.
        config.blend = config.blendMode != null && config.blendMode.length() > 0;
        if (config.blend) {
            String[] factors = config.blendMode.split(",");
            config.textureFilter = glConstant(factors[0]);
            config.duration = glConstant(factors[1]);
        }
    }

    /**
     * wrapMode "S,T" sets the wrap pair of the first texture, "S,T;S,T" also that of the second.
     */
    public static void init(EffectConfig config) {
        if (config.wrapMode == null || config.wrapMode.length() == 0) {
            return;
        }
        // Pairs are split on ';' and then on ','. With "GL_REPEAT,GL_CLAMP_TO_EDGE" only the first
        // texture's pair is set, and wrapT stays as it was.
        String[] textures = config.wrapMode.split(";");
        String[] first = textures[0].split(",");
        config.wrapS = true;
        config.wrapSValue = glConstant(first[0]);
        config.wrapTValue = glConstant(first[1]);
        if (textures.length > 1) {
            String[] second = textures[1].split(",");
            config.wrapT = true;
            config.wrapT1Value = glConstant(second[0]);
            config.wrapT2Value = glConstant(second[1]);
        }
    }

    private static int glConstant(String name) {
        try {
            // Spaces around a name are trimmed, so "GL_ONE, GL_ONE" also resolves. getInt(null)
            // reads the static field.
            return GLES20.class.getField(name.trim()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown GL constant " + name, e);
        }
    }
}
