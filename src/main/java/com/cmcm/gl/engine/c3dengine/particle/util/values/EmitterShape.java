/*
 * Copies the shape, the edge flag and the side out of a libGDX SpawnShapeValue when constructed.
 * The fields are final, so later changes to that value do not reach this object.
 */
package com.cmcm.gl.engine.c3dengine.particle.util.values;

import com.badlogic.gdx.graphics.g2d.ParticleEmitter.SpawnEllipseSide;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter.SpawnShape;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter.SpawnShapeValue;

/**
 * The area particles spawn in. An angular ellipse spawns on its outline, on the given side.
 */
public class EmitterShape {

    public final SpawnShape type;
    public final boolean angular;
    public final SpawnEllipseSide angleSide;

    public EmitterShape(SpawnShapeValue value) {
        type = value.getShape();
        angular = value.isEdges();
        angleSide = value.getSide();
    }
}
