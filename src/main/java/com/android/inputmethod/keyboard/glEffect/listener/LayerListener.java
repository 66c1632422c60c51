/*
 * Keeps layer time from SystemClock.uptimeMillis. A startTime of -1 means no frame yet, and a
 * pausedAt of -1 means running. resume pushes startTime forward by the paused span, so the time
 * goes on from where it stopped.
 */
package com.android.inputmethod.keyboard.glEffect.listener;

import android.os.SystemClock;

/**
 * The clock of an effect layer. It starts with the first frame and stands still while paused;
 * the layer is started then and on resume, and stopped on pause.
 */
public abstract class LayerListener {

    private long startTime = -1;
    private long pausedAt = -1;
    private float time;

    public abstract void onStart();

    public abstract void onStop();

    public void onDrawFrame() {
        long now = SystemClock.uptimeMillis();
        if (startTime < 0) {
            startTime = now;
            onStart();
        }
        if (pausedAt < 0) {
            time = (now - startTime) / 1000f;
        }
    }

    public void pause() {
        if (pausedAt < 0) {
            pausedAt = SystemClock.uptimeMillis();
            onStop();
        }
    }

    public void resume() {
        if (pausedAt >= 0) {
            // Example: started at 1000 ms, paused at 3000 and resumed at 5000 gives startTime
            // 3000, so a frame at 6000 reads 3.0 seconds.
            startTime += SystemClock.uptimeMillis() - pausedAt;
            pausedAt = -1;
            onStart();
        }
    }

    /**
     * Seconds since the first frame, without the paused time.
     */
    public float getTime() {
        return time;
    }
}
