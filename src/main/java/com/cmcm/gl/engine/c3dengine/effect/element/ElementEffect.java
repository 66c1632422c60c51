/*
 * Turns each element's age into a frame number on every updateFrame call and passes the element
 * and that frame to the subclass's drawElement, or returns the element to the TextElement pool
 * once it is past its last frame. Only addElement stamps startTime, so an element put straight
 * into the list from getElements keeps whatever startTime it already had. frameCount and
 * frameInterval are read on every update, so changing them also affects elements already running.
 */
package com.cmcm.gl.engine.c3dengine.effect.element;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Draws elements frame by frame: an element steps through frameCount frames, frameInterval
 * seconds each, from the moment it is added, and is dropped after its last frame. The element
 * list is changed and drawn on the render thread only.
 */
public abstract class ElementEffect {

    /**
     * getElements returns this live list itself, so changes made through it change what the next
     * update draws.
     */
    private final ArrayList<TextElement> elements = new ArrayList<TextElement>();
    private int frameCount;
    private float frameInterval;

    public ArrayList<TextElement> getElements() {
        return elements;
    }

    public void addElement(TextElement element) {
        element.startTime = SystemClock.uptimeMillis();
        elements.add(element);
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setFrameInterval(float seconds) {
        frameInterval = seconds;
    }

    /**
     * Draws every element at its current frame, in the order they were added, and recycles those
     * past their last frame.
     */
    public void updateFrame() {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < elements.size(); i++) {
            TextElement element = elements.get(i);
            // Age in seconds divided by frameInterval, then truncated: with frameInterval 0.05 and
            // 130 ms elapsed, 0.13 / 0.05 = 2.6 gives frame 2.
            int frame = (int) ((now - element.startTime) / 1000.0f / frameInterval);
            if (frame >= frameCount) {
                // Stepping i back keeps the element that slides into this slot from being skipped.
                // With frameCount 10 and frameInterval 0.05, an element is dropped on the first
                // update at or after 500 ms.
                elements.remove(i--);
                TextElement.recycle(element);
            } else {
                drawElement(element, frame);
            }
        }
    }

    public abstract void drawElement(TextElement element, int frame);
}
