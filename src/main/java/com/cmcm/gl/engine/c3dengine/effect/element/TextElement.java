/*
 * Keeps a static pool of text elements for reuse. obtain takes the most recently returned element,
 * or builds a new one when the pool is empty. recycle, which ElementEffect calls when an element
 * runs out of frames, frees the element's texture and returns it to the pool.
 */
package com.cmcm.gl.engine.c3dengine.effect.element;

import com.cmcm.gl.engine.math.Point2f;
import com.cmcm.gl.engine.texture.TextTextureFactory;
import com.cmcm.gl.engine.texture.TextureUtils;

import java.util.ArrayList;

/**
 * A pooled piece of text shown at a position by an ElementEffect.
 */
public class TextElement {

    private static final ArrayList<TextElement> pool = new ArrayList<TextElement>();

    private final Point2f position = new Point2f();
    private String text;
    public TextTextureFactory.TextTexture texture;
    long startTime;

    public static TextElement obtain() {
        return pool.isEmpty() ? new TextElement() : pool.remove(pool.size() - 1);
    }

    /**
     * Frees the element's texture on the GPU and puts the element back in the pool. Called on the
     * render thread.
     */
    static void recycle(TextElement element) {
        // The texture must be set before recycle, because its info is read without a null check.
        TextureUtils.releaseTexture(element.texture.getInfo());
        element.texture = null;
        element.text = null;
        pool.add(element);
    }

    public Point2f position() {
        return position;
    }

    public void setText(String text) {
        this.text = text;
    }
}
