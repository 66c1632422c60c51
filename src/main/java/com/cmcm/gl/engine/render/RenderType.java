/*
 * Two constants; declaration order gives them ordinals 0 and 1.
 */
package com.cmcm.gl.engine.render;

/**
 * How a node's vertices are drawn: as triangles or as points.
 */
public enum RenderType {
    TRIANGLES, POINTS
}
