package com.cmcm.gl.engine.c3dengine.j;

import android.os.SystemClock;

import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.j.b.a;

import java.util.ArrayList;

/**
 * Runs tweens on the engine thread, one step per frame, while any is running.
 */
public class c {

    private static final ArrayList<d> tweens = new ArrayList<d>();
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
    public static void ʻ(a target) {
        synchronized (tweens) {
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
    public static void ʻ(a target, int ms, d tween) {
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
        ArrayList<d> running;
        synchronized (tweens) {
            running = new ArrayList<d>(tweens);
        }
        for (int i = 0; i < running.size(); i++) {
            d tween = running.get(i);
            synchronized (tweens) {
                if (!tweens.contains(tween)) {
                    continue;
                }
            }
            if (tween.step(time)) {
                synchronized (tweens) {
                    tweens.remove(tween);
                    if (tween.target.getTweenChild() == tween) {
                        tween.target.setTweenChild(null);
                    }
                }
                tween.ʻ();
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
