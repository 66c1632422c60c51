/*
 * dispatchDraw still applies this node's transform and draws its children, but it skips draw.
 */
package com.cmcm.gl.engine.c3dengine.node;

/**
 * A node that only groups children: it draws no element of its own.
 */
public class SceneNode extends Node {

    @Override
    public boolean elementVisible() {
        return false;
    }
}
