/*
 * Pairs a TextureOptions, which holds the GL id, with the wrap modes to apply to the texture.
 * setId and getTarget both go through that shared info, so anyone else holding the same info sees
 * the same id. Both wraps default to clamp to edge.
 */
package com.cmcm.gl.engine.texture;

import android.opengl.GLES20;

import com.cmcm.gl.engine.resource.TextureOptions;

/**
 * A GL texture as the engine draws it: its info (id and size) and its wrap modes.
 * Subclasses that own pixels send them in uploadAll(), which TextureUploader calls before a draw.
 */
public class Texture {
    private final TextureOptions info;
    private int wrapS = GLES20.GL_CLAMP_TO_EDGE;
    private int wrapT = GLES20.GL_CLAMP_TO_EDGE;

    /**
     * A texture whose GL id is given later with setId, as a layer's texture.
     */
    public Texture() {
        this(0, new TextureOptions(0, false));
    }

    /**
     * type names the kind of texture (0 plain, 1 bitmap, 2 atlas); drawing does not depend on it.
     */
    public Texture(int type, TextureOptions info) {
        this.info = info;
    }

    public TextureOptions getInfo() {
        return info;
    }

    public void setId(int id) {
        info.setId(id);
    }

    /**
     * The GL texture that uploads write to.
     */
    public int getTarget() {
        return info.getId();
    }

    public void setWrapS(int mode) {
        wrapS = mode;
    }

    public void setWrapT(int mode) {
        wrapT = mode;
    }

    public int getWrapS() {
        return wrapS;
    }

    public int getWrapT() {
        return wrapT;
    }

    /**
     * The base texture has no pixels of its own to send.
     */
    public void uploadAll() {
    }
}
