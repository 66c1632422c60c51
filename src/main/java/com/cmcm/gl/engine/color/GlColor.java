/*
 * Channels are split once, in the constructor, into public mutable fields.
 */
package com.cmcm.gl.engine.color;

/**
 * A colour as four 0..255 channels, built from a packed ARGB int.
 */
public class GlColor {
    public int a;
    public int r;
    public int g;
    public int b;

    public GlColor(int argb) {
        // The unsigned shift needs no mask; for example, 0x80FF0000 gives a = 128 and r = 255.
        a = argb >>> 24;
        r = (argb >> 16) & 0xFF;
        g = (argb >> 8) & 0xFF;
        b = argb & 0xFF;
    }
}
