package com.cmcm.gl.engine.q;

/**
 * How a node's vertices are drawn: as triangles or as points.
 */
public enum g {
    TRIANGLES, POINTS
}
