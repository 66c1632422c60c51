/*
 * Holds one atlas rectangle in pixels, the texture coordinates of its four corners, and the frame
 * it was last looked up in; the atlas classes fill the corners.
 */
package com.cmcm.gl.engine.texture.atlas;

import com.cmcm.gl.engine.math.Point2f;

public class AtlasRegion {
    public int x;
    public int y;
    public int width;
    public int height;

    public Point2f uvBottomRight;
    public Point2f uvBottomLeft;
    public Point2f uvTopRight;
    public Point2f uvTopLeft;
    
    public int lastUsedFrame;
    

    public AtlasRegion() {
        uvBottomRight = new Point2f();
        uvBottomLeft = new Point2f();
        uvTopRight = new Point2f();
        uvTopLeft = new Point2f();
    }

    public AtlasRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        uvBottomRight = new Point2f();
        uvBottomLeft = new Point2f();
        uvTopRight = new Point2f();
        uvTopLeft = new Point2f();
    }

    /**
     * Copies only the rectangle; the corner points start at fresh values, so callers recompute
     * them.
     */
    public AtlasRegion(AtlasRegion source) {
        this(source.x, source.y, source.width, source.height);
    }
}
