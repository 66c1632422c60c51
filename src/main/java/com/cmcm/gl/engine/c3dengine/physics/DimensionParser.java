/*
 * Turns a size string into pixels: empty or null gives 0, text containing "dp" goes through
 * GlMath.dpToPx, text containing "px" is used as is, anything else parses as a plain float.
 */
package com.cmcm.gl.engine.c3dengine.physics;

import android.text.TextUtils;

import com.cmcm.gl.engine.c3dengine.math.GlMath;

public class DimensionParser {
    public static float parseDimension(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        if (value.indexOf("dp") != -1) {
            // Drops the last two characters, so "12dp" becomes dpToPx(12); text that does not
            // parse throws NumberFormatException.
            return GlMath.dpToPx(Float.valueOf(value.substring(0, value.length() - 2)));
        }
        if (value.indexOf("px") != -1) {
            return Float.valueOf(value.substring(0, value.length() - 2));
        }
        return Float.valueOf(value);
    }
}
