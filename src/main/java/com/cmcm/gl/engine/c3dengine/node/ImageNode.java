/*
 * Fills vertex, texture-coordinate and colour buffers for one quad and draws it through
 * Node.drawBuffers as two triangles. The points are rebuilt around the origin on construction and
 * on resize, and moveAllPoints shifts them in place. The colours are refilled from the default
 * colour on every draw, so alpha and tint changes show at once.
 */
package com.cmcm.gl.engine.c3dengine.node;

import com.cmcm.gl.engine.color.GlColor;
import com.cmcm.gl.engine.shader.base.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A textured rectangle of four points centred on the node's origin: top left, bottom left, top
 * right, bottom right (y points up). The texture's top row is drawn at the top.
 */
public class ImageNode extends Node {

    /**
     * Shared by every ImageNode and only read after this line. It holds the triangles (top left,
     * bottom left, top right) and (top right, bottom left, bottom right). drawBuffers rewinds it
     * before each draw.
     */
    private static final ShortBuffer indices = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder())
            .asShortBuffer().put(new short[] {0, 1, 2, 2, 1, 3});

    final FloatBuffer points = newBuffer(12);
    /**
     * One (u, v) pair per point, in the same corner order as the points, with v 0 at the top row.
     */
    private final FloatBuffer uvs = newBuffer(8).put(new float[] {0, 0, 0, 1, 1, 0, 1, 1});
    private final FloatBuffer colors = newBuffer(16);
    private float width;
    private float height;

    public ImageNode(float width, float height) {
        this.width = width;
        this.height = height;
        setPoints();
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    /**
     * Sets a new size and puts the points back around the origin. Returns false, leaving the
     * points as they are, when the size is unchanged.
     */
    public boolean resize(float width, float height) {
        if (width == this.width && height == this.height) {
            return false;
        }
        this.width = width;
        this.height = height;
        // This rewrites all four points, so any earlier moveAllPoints offset is lost.
        setPoints();
        return true;
    }

    private void setPoints() {
        // For width 100 and height 50 the points are (-50, 50), (-50, -50), (50, 50) and (50,
        // -50), all at z 0.
        float x = width / 2.0f;
        float y = height / 2.0f;
        points.position(0);
        points.put(new float[] {-x, y, 0, -x, -y, 0, x, y, 0, x, -y, 0});
    }

    /**
     * Moves every point by (x, y, z).
     */
    public void moveAllPoints(float x, float y, float z) {
        for (int i = 0; i < 12; i += 3) {
            points.put(i, points.get(i) + x);
            points.put(i + 1, points.get(i + 1) + y);
            points.put(i + 2, points.get(i + 2) + z);
        }
    }

    /**
     * Turns the texture upside down, for textures whose first row is the bottom (a framebuffer's).
     */
    public void flipVerticalUV() {
        for (int i = 1; i < 8; i += 2) {
            // Replaces each v with 1 - v, so calling this twice restores the original coordinates.
            uvs.put(i, 1.0f - uvs.get(i));
        }
    }

    @Override
    protected void drawVertices(Shader shader) {
        GlColor color = getDefaultColor();
        colors.position(0);
        for (int i = 0; i < 4; i++) {
            putColor(colors, color.r, color.g, color.b, color.a);
        }
        drawBuffers(shader, points, uvs, colors, 4, indices, 6);
    }
}
