/*
 * A single setter stores the mode value exactly as given, with no checking.
 */
package com.cmcm.gl.engine.input;

/**
 * Holds the engine's touch dispatch mode.
 */
public class InputManager {
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }
}
