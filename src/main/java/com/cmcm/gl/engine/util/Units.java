/*
 * Converts bytes to megabytes by dividing by 1048576 (1024 * 1024), so 2097152 bytes gives 2.0.
 */
package com.cmcm.gl.engine.util;

/**
 * Unit conversions for memory reports.
 */
public class Units {
    public static float megabytes(int bytes) {
        return bytes / 1048576f;
    }
}
