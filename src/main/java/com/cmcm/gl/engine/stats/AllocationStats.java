/*
 * Plain static counters with no synchronization, one per pooled node kind; nothing here resets
 * them.
 */
package com.cmcm.gl.engine.stats;

/**
 * Counts of render nodes the pools have created.
 */
public class AllocationStats {
    public static int boundsNodeCount;
    public static int clipNodeCount;
    public static int drawNodeCount;
    public static int layerNodeCount;
    public static int bufferNodeCount;
}
