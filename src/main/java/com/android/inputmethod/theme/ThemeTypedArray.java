/*
 * Thin wrapper: each getter passes its index and default unchanged to the wrapped TypedArray.
 * recycle hands that array back, after which none of the getters may be used.
 */
package com.android.inputmethod.theme;

import android.content.res.TypedArray;

/**
 * The keyboard view's styled attributes, read the way {@link TypedArray} reads them.
 */
public class ThemeTypedArray {

    private final TypedArray array;

    public ThemeTypedArray(TypedArray array) {
        this.array = array;
    }

    public int getInt(int index, int def) {
        return array.getInt(index, def);
    }

    public int getColor(int index, int def) {
        return array.getColor(index, def);
    }

    public float getFloat(int index, float def) {
        return array.getFloat(index, def);
    }

    public int getDimensionPixelOffset(int index, int def) {
        return array.getDimensionPixelOffset(index, def);
    }

    /**
     * Unlike getDimensionPixelOffset, which truncates, this rounds, and it keeps any non-zero size
     * at least one pixel.
     */
    public int getDimensionPixelSize(int index, int def) {
        return array.getDimensionPixelSize(index, def);
    }

    /**
     * base scales plain "%" values and pbase scales "%p" ones: "50%" with base 1 gives 0.5.
     */
    public float getFraction(int index, int base, int pbase, float def) {
        return array.getFraction(index, base, pbase, def);
    }

    public int getResourceId(int index, int def) {
        return array.getResourceId(index, def);
    }

    public void recycle() {
        array.recycle();
    }
}
