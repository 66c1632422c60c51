/*
 * Holds the keys that KeyboardLayoutSet parses. Each key has a position and width given as
 * fractions of the keyboard width, plus a row index. layout turns these into pixel bounds, first
 * in the constructor at the built size and again whenever it is called with a new size. Lookups
 * scan the key list in order, by code or by point, and return the first match.
 */
package com.android.inputmethod.keyboard;

import java.util.List;

/**
 * Rows of keys built by {@link KeyboardLayoutSet} at the size the builder was given. The keyboard view lays the
 * keys out again at its own size.
 */
public class Keyboard {
    private final List<Key> keys;
    private final int rowCount;
    private final int width, height;

    Keyboard(List<Key> keys, int rowCount, int width, int height) {
        this.keys = keys;
        this.rowCount = rowCount;
        this.width = width;
        this.height = height;
        layout(width, height);
    }

    /** Sets every key's bounds for a keyboard of the given size, rows of equal height. */
    public void layout(int layoutWidth, int layoutHeight) {
        // Integer division drops the remainder, so at 801 px and 4 rows each row is 200 px high
        // and the last pixel row belongs to no key. A key with relativeX 0.1 and relativeWidth 0.1
        // on a 1080 px keyboard gets x 108 and width 108.
        final int rowHeight = layoutHeight / rowCount;
        for (Key key : keys) {
            key.setBounds(Math.round(key.relativeX * layoutWidth), key.row * rowHeight,
                    Math.round(key.relativeWidth * layoutWidth), rowHeight);
        }
    }

    /**
     * Gives the code of the key that types the code point (or its lower case), or 0 when no key
     * does.
     */
    public int getKeyCode(int codePoint) {
        // The exact code point is tried first, so a key for 'A' wins if the layout has one;
        // otherwise 'A' falls back to the 'a' key.
        Key key = getKey(codePoint);
        if (key == null) {
            key = getKey(Character.toLowerCase(codePoint));
        }
        return key == null ? 0 : key.getCode();
    }

    /**
     * Linear scan; when two keys share a code, the one earlier in the list wins.
     */
    public Key getKey(int code) {
        for (Key key : keys) {
            if (key.getCode() == code) {
                return key;
            }
        }
        return null;
    }

    public Key getKeyAt(int x, int y) {
        for (Key key : keys) {
            if (key.contains(x, y)) {
                return key;
            }
        }
        return null;
    }

    public List<Key> getKeys() {
        return keys;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
