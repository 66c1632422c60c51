/*
 * Records up to size touches in a ring of slots and eases each slot's intensity once per frame.
 * track is fed motion events and takes the down time from the layer clock. step, called each
 * frame, moves the intensities. The getters hand the shader the live arrays, not copies.
 */
package com.android.inputmethod.keyboard.glEffect.touch;

import android.view.MotionEvent;

import com.android.inputmethod.keyboard.glEffect.listener.LayerListener;

/**
 * Keeps the last touches of an effect for its shader: per touch x, y and the layer time of its
 * down, and an intensity that springs toward 1 while the touch is held and back to 0 after.
 */
public class SpringAnimator {

    private static final float STIFFNESS = 0.3f;

    private final LayerListener clock;
    private final float[] touches;
    private final float[] intensities;
    private int count;
    private int current = -1;
    private boolean active;
    private float value;

    public SpringAnimator(int size, LayerListener clock) {
        this.clock = clock;
        touches = new float[size * 3];
        intensities = new float[size];
    }

    /**
     * A down takes the next slot (the oldest once all are used), a move moves it, an up or cancel
     * lets it go. The offset turns the event point into the effect's own coordinates.
     */
    public void track(float x, float y, int action, float offsetX, float offsetY, boolean hasMoved) {
        if (action == MotionEvent.ACTION_DOWN) {
            // With size 3, downs land in slots 0, 1, 2, 0 and count reads 1, 2, 3, 3; before the
            // first down current is -1, so moves are ignored.
            current = (current + 1) % intensities.length;
            count = Math.max(count, current + 1);
            value = clock.getTime();
            touches[current * 3 + 2] = value;
            active = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            active = false;
        }
        // An up or cancel keeps the slot's last point, so its fading intensity stays where the
        // finger left.
        if (current >= 0 && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            touches[current * 3] = x + offsetX;
            touches[current * 3 + 1] = y + offsetY;
        }
    }

    /**
     * One frame of the spring: each intensity moves 30% of the way to its target.
     */
    public void step() {
        for (int i = 0; i < intensities.length; i++) {
            float target = active && i == current ? 1f : 0f;
            // Starting from 0 with target 1, the intensity reads 0.3, 0.51, 0.657, that is 1 -
            // 0.7^n after n steps; every slot but the held one decays toward 0 the same way.
            intensities[i] += (target - intensities[i]) * STIFFNESS;
        }
    }

    /**
     * True while a touch is held.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * The layer time of the last down.
     */
    public float getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    public float[] getTouches() {
        return touches;
    }

    public float[] getIntensities() {
        return intensities;
    }
}
