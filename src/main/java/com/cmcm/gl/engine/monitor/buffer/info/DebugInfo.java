/*
 * One method returning text, which BufferLog.beginDetail appends on its own line.
 */
package com.cmcm.gl.engine.monitor.buffer.info;

/**
 * Describes the state behind a buffer log entry.
 */
public interface DebugInfo {
    String describe();
}
