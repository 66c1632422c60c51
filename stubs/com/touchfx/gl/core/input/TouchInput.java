package com.touchfx.gl.core.input;

/**
 * Stand-in for the touch effects library's shared touch state: whether a finger is down, where it
 * is, and whether the state is live.
 */
public class TouchInput {

    public static boolean active;
    public static boolean pressed;
    public static float x;
    public static float y;

    public static void setActive(boolean active) {
        TouchInput.active = active;
    }

    public static void setPressed(boolean pressed) {
        TouchInput.pressed = pressed;
    }

    public static void onDown(int x, int y) {
        active = true;
        TouchInput.x = x;
        TouchInput.y = y;
    }

    public static void onUp(int x, int y) {
        TouchInput.x = x;
        TouchInput.y = y;
    }

    public static void onMove(float x, float y) {
        TouchInput.x = x;
        TouchInput.y = y;
    }
}
