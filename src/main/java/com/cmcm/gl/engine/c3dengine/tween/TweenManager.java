/*
 * All state is static and guarded by the monitor of the tweens list. start registers a tween,
 * points its target at it, and posts the frame runnable unless one is already pending. Each frame
 * steps a copy of the list and posts itself again while tweens remain. Otherwise it clears the
 * scheduled flag, so the next start posts anew.
 */
package com.cmcm.gl.engine.c3dengine.tween;

import android.os.SystemClock;

import com.cmcm.gl.engine.c3dengine.EngineThread;

import java.util.ArrayList;

/**
 * Runs tweens on the engine thread, one step per frame, while any is running.
 */
public class TweenManager {

    private static final ArrayList<Tween> tweens = new ArrayList<Tween>();
    private static boolean scheduled;

    private static final Runnable frame = new Runnable() {
        @Override
        public void run() {
            step(SystemClock.uptimeMillis());
        }
    };

    /**
     * Stops every tween of the target. Stopped tweens do not report their end.
     */
    public static void stop(TweenTarget target) {
        synchronized (tweens) {
            // Walks backwards so a removal does not shift the indices still to be checked.
            for (int i = tweens.size() - 1; i >= 0; i--) {
                if (tweens.get(i).target == target) {
                    tweens.remove(i);
                }
            }
            target.setTweenChild(null);
        }
    }

    /**
     * Runs the tween on the target for ms milliseconds, after the tween's delay.
     */
    public static void start(TweenTarget target, int ms, Tween tween) {
        synchronized (tweens) {
            tween.start(target, ms, SystemClock.uptimeMillis());
            target.setTweenChild(tween);
            tweens.add(tween);
            if (!scheduled) {
                scheduled = true;
                EngineThread.getInstance().post(frame);
            }
        }
    }

    /**
     * Steps every running tween. A finished tween leaves its target before it reports its end, so
     * the end callback sees the target free.
     */
    static void step(long time) {
        ArrayList<Tween> running;
        synchronized (tweens) {
            // Stepping a copy lets callbacks start or stop tweens without disturbing this loop,
            // and the lock is not held while tweens run their callbacks.
            running = new ArrayList<Tween>(tweens);
        }
        for (int i = 0; i < running.size(); i++) {
            Tween tween = running.get(i);
            synchronized (tweens) {
                // Skips a tween removed earlier in this pass, for example one stopped from another
                // tween's onComplete.
                if (!tweens.contains(tween)) {
                    continue;
                }
            }
            if (tween.step(time)) {
                synchronized (tweens) {
                    tweens.remove(tween);
                    // Only cleared if the slot still holds this tween, so a newer tween started on
                    // the same target keeps it.
                    if (tween.target.getTweenChild() == tween) {
                        tween.target.setTweenChild(null);
                    }
                }
                tween.onComplete();
            }
        }
        synchronized (tweens) {
            scheduled = !tweens.isEmpty();
            if (scheduled) {
                EngineThread.getInstance().post(frame);
            }
        }
    }
}
