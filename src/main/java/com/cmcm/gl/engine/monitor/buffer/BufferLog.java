/*
 * Each method adds a begin or end prefix to the message and hands it to GLLog.logTagged under one
 * fixed tag. Sizes print as width x height, so message m with 64 and 32 gives "begin m 64x32".
 */
package com.cmcm.gl.engine.monitor.buffer;

import com.cmcm.gl.engine.monitor.buffer.info.DebugInfo;
import com.cmcm.gl.log.GLLog;

/**
 * Logs the steps of framebuffer and renderbuffer allocation through GLLog.
 */
public class BufferLog {
    private static final String TAG = "BufferLog";

    public static void begin(String message) {
        GLLog.logTagged(TAG, "begin " + message);
    }

    public static void end(String message) {
        GLLog.logTagged(TAG, "end " + message);
    }

    public static void beginSize(String message, int width, int height) {
        GLLog.logTagged(TAG, "begin " + message + " " + width + "x" + height);
    }

    public static void endSize(String message, int width, int height) {
        GLLog.logTagged(TAG, "end " + message + " " + width + "x" + height);
    }

    public static void beginDetail(String message, int width, int height, int stencilId, int depthId, DebugInfo info) {
        // info must not be null; its description starts on a new line after the ids.
        GLLog.logTagged(TAG, "begin " + message + " " + width + "x" + height + " stencil:" + stencilId + " depth:" + depthId + "\n" + info.describe());
    }
}
