/*
 * An immutable record of one pointer sample on the keyboard view: the pointer id, its position in
 * view pixels, and whether the pointer went down there.
 */
package com.android.inputmethod.keyboard;

/**
 * A pointer's position on the keyboard view.
 */
public final class PointerEvent {
    public final int pointerId;
    /** True where the pointer went down: the point starts a new stroke of its trail. */
    public final boolean down;
    private final int x, y;

    public PointerEvent(int pointerId, int x, int y, boolean down) {
        this.pointerId = pointerId;
        this.down = down;
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
