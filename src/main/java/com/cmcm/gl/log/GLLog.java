/*
 * Every method has an empty body, so calls here log nothing.
 */
package com.cmcm.gl.log;

public class GLLog {
    public static void logWithLevel(int priority, Object obj, String message) {
    }

    public static void logMessage(String message) {
    }

    public static void logTagged(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }
}
