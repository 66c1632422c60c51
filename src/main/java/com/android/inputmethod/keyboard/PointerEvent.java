package com.android.inputmethod.keyboard;

/**
 * A pointer's position on the keyboard view.
 */
public final class PointerEvent {
    public final int pointerId;
    private final int x, y;

    public PointerEvent(int pointerId, int x, int y) {
        this.pointerId = pointerId;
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
