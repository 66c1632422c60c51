/*
 * Holds a texture's GL id, size and filtering choice; creators fill in the id and size after
 * allocating, and releaseTexture resets the id to 0, which LazyBitmapTexture reads as not yet
 * uploaded.
 */
package com.cmcm.gl.engine.resource;

/**
 * What a texture knows of its GL side: the texture id (0 until created) and its size, plus
 * whether it is sampled with linear filtering.
 */
public class TextureOptions {
    private int id;
    private int width;
    private int height;
    private final boolean linear;

    public TextureOptions(int id, boolean linear) {
        this.id = id;
        this.linear = linear;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isLinear() {
        return linear;
    }
}
