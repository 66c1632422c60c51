/*
 * Turns a keyframe JSON stream into a KeyframeSequence. The frame rate is read first, then each
 * keyframe object in array order. Absent keys are filled with defaults, and the sequence's
 * maxScale is raised as each scale is read. Keyframes keep the order they have in the file.
 */
package com.cmcm.gl.engine.c3dengine.effect.keyframe;

import android.graphics.Color;

import com.cmcm.gl.engine.c3dengine.effect.keyframe.model.Keyframe;
import com.cmcm.gl.engine.c3dengine.effect.keyframe.model.KeyframeSequence;
import com.cmcm.gl.engine.color.GlColor;
import com.cmcm.gl.engine.math.Point2f;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.InputStream;

/**
 * Reads a keyframe file, plain JSON:
 * {"frameRate": 30, "keyframes": [{"position": [0, 10, 0], "rotation": [0, 0, 15],
 * "scale": [2, 2, 1], "alpha": 255, "color": "#FFFFFFFF"}, ...]}.
 * Every keyframe key may be left out: no offset or rotation, scale 1, alpha 255, white.
 */
public class KeyframeParser {

    public static KeyframeSequence parse(InputStream in) {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject();
        KeyframeSequence sequence = new KeyframeSequence();
        // frameRate and keyframes are required. Gson returns null for a missing key, so if either
        // one is missing parsing ends in a NullPointerException.
        sequence.frameRate = root.get("frameRate").getAsFloat();
        JsonArray frames = root.getAsJsonArray("keyframes");
        for (int i = 0; i < frames.size(); i++) {
            JsonObject item = frames.get(i).getAsJsonObject();
            Keyframe frame = new Keyframe();
            frame.position = vector(item, "position", 0.0f);
            frame.rotation = vector(item, "rotation", 0.0f);
            frame.scale = vector(item, "scale", 1.0f);
            frame.alpha = item.has("alpha") ? item.get("alpha").getAsFloat() : 255.0f;
            // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException
            // for text it cannot read.
            frame.color = new GlColor(item.has("color") ? Color.parseColor(item.get("color").getAsString())
                    : Color.WHITE);
            // maxScale is the largest component over every axis of every keyframe: scales (2, 3,
            // 1) and (1, 1, 4) leave it at 4. It starts at 0.
            sequence.maxScale = Math.max(sequence.maxScale,
                    Math.max(frame.scale.x, Math.max(frame.scale.y, frame.scale.z)));
            sequence.keyframes.add(frame);
        }
        return sequence;
    }

    private static Point2f vector(JsonObject item, String key, float missing) {
        if (!item.has(key)) {
            return new Point2f(missing, missing, missing);
        }
        // A present array needs at least three numbers. Any numbers after the third are ignored.
        JsonArray values = item.getAsJsonArray(key);
        return new Point2f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }
}
