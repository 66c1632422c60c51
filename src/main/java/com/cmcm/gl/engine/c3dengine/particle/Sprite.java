/*
 * Holds one sprite's placement, colour and texture coordinates in package-visible fields.
 * BubbleSprite reads these fields directly while filling its buffers. The setters only store
 * values, so nothing shows until the owning BubbleSprite's next draw.
 */
package com.cmcm.gl.engine.c3dengine.particle;

/**
 * One quad of a BubbleSprite: a unit square scaled by scaleX and scaleY, turned by rotation
 * degrees and moved to (x, y, z). Alpha runs from 0 to 255 and colour components from 0 to 255.
 * Its corners, in the order of setUv0 to setUv3, are bottom right, bottom left, top right and top
 * left.
 */
public class Sprite {

    float x;
    float y;
    float z;
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    float rotation;
    float alpha = 255.0f;
    /**
     * The colour defaults to white, so the texture shows untinted.
     */
    int red = 255;
    int green = 255;
    int blue = 255;
    boolean visible = true;
    /**
     * The defaults map the whole texture with v 0 at the top: bottom right (1, 1), bottom left (0,
     * 1), top right (1, 0) and top left (0, 0).
     */
    final float[] uvs = {1, 1, 0, 1, 1, 0, 0, 0};
    private int frame;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * The quad is two-dimensional, so z is not used.
     */
    public void setScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
    }

    /**
     * The quad is a unit square, so a width or height is stored as scaleX or scaleY.
     */
    public void setWidth(float width) {
        scaleX = width;
    }

    public void setHeight(float height) {
        scaleY = height;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Alpha stays with setAlpha; the first argument is not used.
     */
    public void setColor(int a, int r, int g, int b) {
        red = r;
        green = g;
        blue = b;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * setUv0 to setUv3 and the corner-named setters write the same slots; for example, setUv0 is
     * the same as setUvBottomRight.
     */
    public void setUv0(float u, float v) {
        setUv(0, u, v);
    }

    public void setUv1(float u, float v) {
        setUv(1, u, v);
    }

    public void setUv2(float u, float v) {
        setUv(2, u, v);
    }

    public void setUv3(float u, float v) {
        setUv(3, u, v);
    }

    public void setUvBottomRight(float u, float v) {
        setUv(0, u, v);
    }

    public void setUvBottomLeft(float u, float v) {
        setUv(1, u, v);
    }

    public void setUvTopRight(float u, float v) {
        setUv(2, u, v);
    }

    public void setUvTopLeft(float u, float v) {
        setUv(3, u, v);
    }

    private void setUv(int corner, float u, float v) {
        // Two floats per corner: corner 2 writes u at index 4 and v at index 5.
        uvs[corner * 2] = u;
        uvs[corner * 2 + 1] = v;
    }
}
