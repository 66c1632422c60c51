/*
 * Takes a width by height buffer from FrameBufferManager when built, stamps it with the current
 * frame and time from FrameClock, and registers itself. It then ends one of two ways: getBuffer
 * passes the buffer on, or recycle frees it.
 */
package com.cmcm.gl.engine.buffer;

import com.cmcm.gl.engine.renderer.FrameClock;

/**
 * A framebuffer in use as a layer texture, with the frame and time it was taken. Registered with
 * FrameBufferManager, which hands its buffer to a later entry of the same size or recycles it.
 */
public class TextureEntry {
    public int frame;
    public long time;
    private final int width;
    private final int height;
    private FrameBufferElement element;

    public TextureEntry(int width, int height) {
        this.width = width;
        this.height = height;
        element = FrameBufferManager.obtainBuffer(width, height);
        frame = FrameClock.getFrame();
        time = FrameClock.getTime();
        FrameBufferManager.addTexture(this);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public FrameBufferElement getElement() {
        return element;
    }

    /**
     * Gives the buffer up for reuse: the entry leaves the manager and holds it no more.
     */
    public FrameBufferElement getBuffer() {
        FrameBufferManager.removeTexture(this);
        FrameBufferElement buffer = element;
        // Cleared so that a later recycle only unregisters and leaves the handed-on buffer alone;
        // getElement returns null afterwards.
        element = null;
        return buffer;
    }

    /**
     * Leaves the manager and frees the buffer.
     */
    public void recycle() {
        FrameBufferManager.removeTexture(this);
        // Null after getBuffer, so a repeated or late recycle never frees a buffer twice.
        if (element != null) {
            FrameBufferManager.removeBuffer(element);
            element = null;
        }
    }
}
