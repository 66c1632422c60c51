/*
 * A callback through which the keyboard view reports each key press. Adapter gives a base that
 * ignores presses, for callers that override only what they need.
 */
package com.android.inputmethod.keyboard;

/**
 * Told of each key press on the keyboard view.
 */
public interface KeyboardActionListener {
    /**
     * @param keyIndex the key's index in its keyboard
     * @param code the key's code
     * @param action the MotionEvent action of the press (ACTION_DOWN or ACTION_POINTER_DOWN)
     * @param singlePointer whether this is the only pointer down
     */
    void onPressKey(int keyIndex, int code, int action, boolean singlePointer);

    /** A listener that ignores every press. */
    class Adapter implements KeyboardActionListener {
        /**
         * Does nothing, so a subclass overrides only the presses it cares about.
         */
        @Override
        public void onPressKey(int keyIndex, int code, int action, boolean singlePointer) {
        }
    }
}
