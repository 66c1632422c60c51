/*
 * Draws one textured quad for a key effect. The setters only record the wanted position, rotation
 * and alpha; updateMatrix copies them onto the node, and render then draws through the node's
 * dispatchDraw, which reaches drawVertices. drawVertices refills the texture coordinates from the
 * current atlas region and the per-vertex colours from rgb and the node's alpha on every draw, so
 * a new texture or colour shows on the next frame. setTexture lends the sprite another region
 * until resetTexture brings its own back.
 */
package com.android.inputmethod.keyboard.glEffect.effect.sprite;

import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.math.Point2f;
import com.cmcm.gl.engine.shader.base.Shader;
import com.cmcm.gl.engine.texture.atlas.AtlasRegion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * One sprite of a key: a quad of its size, its top-left corner at the node's position (the
 * position given plus the origin), drawn with a region of the node's texture (the key atlas).
 * Position, colour, rotation and alpha are set for each draw and applied by updateMatrix.
 */
public class EffectSprite extends Node {

    /**
     * Two triangles over the four corners, 0-1-2 and 2-1-3; the 12 bytes hold the six shorts.
     */
    private static final ShortBuffer indices = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder())
            .asShortBuffer().put(new short[] {0, 1, 2, 2, 1, 3});

    private final float width;
    private final float height;
    private final Point2f center = new Point2f();
    private final Point2f anchor = new Point2f();
    private final Point2f origin = new Point2f();
    private final Point2f pendingPosition = new Point2f();
    private final Point2f pendingRotation = new Point2f();
    private final float[] rgb = {1, 1, 1};
    private float pendingAlpha = 255;
    private final AtlasRegion ownTexture;
    private AtlasRegion texture;
    private final FloatBuffer points = newBuffer(12);
    private final FloatBuffer uvs = newBuffer(8);
    private final FloatBuffer colors = newBuffer(16);

    /**
     * texture is the sprite's own region, the one resetTexture puts back.
     */
    public EffectSprite(float width, float height, AtlasRegion texture) {
        this.width = width;
        this.height = height;
        this.ownTexture = texture;
        this.texture = texture;
        // Corners in the order top-left, bottom-left, top-right, bottom-right, three floats each,
        // with downward as negative y: a 40 by 60 sprite spans x 0 to 40 and y 0 to -60 from its
        // position. The uv order in drawVertices follows the same corner order.
        points.put(new float[] {0, 0, 0, 0, -height, 0, width, 0, 0, width, -height, 0});
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * The sprite's centre in the key layout.
     */
    public Point2f getCenter() {
        return center;
    }

    public Point2f getAnchor() {
        return anchor;
    }

    /**
     * Where the sprite sits relative to the position it is given.
     */
    public void setOrigin(float x, float y, float z) {
        origin.set(x, y, z);
    }

    public AtlasRegion getTexture() {
        return texture;
    }

    public void setTexture(AtlasRegion texture) {
        this.texture = texture;
    }

    public void resetTexture() {
        texture = ownTexture;
    }

    public void setPosition(float x, float y, float z) {
        pendingPosition.set(x, y, z);
    }

    public void setColor(float red, float green, float blue) {
        rgb[0] = red;
        rgb[1] = green;
        rgb[2] = blue;
    }

    public void setRotation(float x, float y, float z) {
        pendingRotation.set(x, y, z);
    }

    /**
     * 0 to 255.
     */
    public void setAlpha(float alpha) {
        pendingAlpha = alpha;
    }

    /**
     * Applies the position (plus the origin), rotation and alpha set since the last draw.
     */
    public void updateMatrix() {
        // Example: position (10, 20, 0) with origin (5, -5, 0) puts the node at (15, 15, 0).
        position().set(pendingPosition.x + origin.x, pendingPosition.y + origin.y, pendingPosition.z + origin.z);
        rotation().set(pendingRotation);
        alpha(pendingAlpha);
    }

    public void render() {
        dispatchDraw();
    }

    @Override
    protected void drawVertices(Shader shader) {
        // Rewinds before the relative put; without it the second draw would overflow the
        // eight-float buffer.
        uvs.position(0);
        uvs.put(new float[] {texture.uvTopLeft.x, texture.uvTopLeft.y, texture.uvBottomLeft.x, texture.uvBottomLeft.y,
                texture.uvTopRight.x, texture.uvTopRight.y, texture.uvBottomRight.x, texture.uvBottomRight.y});
        // Colours are premultiplied by alpha: 255 gives a = 1, while 51 gives a = 0.2, so white
        // becomes (0.2, 0.2, 0.2, 0.2). The alpha read here is the node's, set by updateMatrix,
        // not pendingAlpha.
        float a = alpha() / 255.0f;
        for (int i = 0; i < 16; i += 4) {
            colors.put(i, rgb[0] * a);
            colors.put(i + 1, rgb[1] * a);
            colors.put(i + 2, rgb[2] * a);
            colors.put(i + 3, a);
        }
        drawBuffers(shader, points, uvs, colors, 4, indices, 6);
    }
}
