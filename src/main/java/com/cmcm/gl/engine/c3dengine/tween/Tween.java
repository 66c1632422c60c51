/*
 * TweenManager calls start once, then calls step every frame until step returns true. start sets
 * the start time to the call time plus the delay, and step has no effect before then. On the first
 * step past that point, a Node target's alpha and scale are snapshotted. Each step then clamps
 * elapsed time to a 0..1 fraction, eases it, and moves every set property between its snapshot and
 * its goal. Goals left at NaN are skipped, and a target that is not a Node only receives the
 * callbacks.
 */
package com.cmcm.gl.engine.c3dengine.tween;

import com.cmcm.gl.engine.c3dengine.node.Node;

/**
 * One tween, run by TweenManager. Each frame it reports its eased progress from 0 to 1 through
 * onUpdate(float), and its end through onComplete(). On a Node target the alpha and scale set here are reached at the end,
 * starting from the node's own values when the tween starts; unset ones are left alone.
 */
public class Tween {

    private Easing easing;
    private int delay;
    private int duration;
    private long startTime;
    private boolean started;
    TweenTarget target;

    private float toAlpha = Float.NaN;
    private float toScaleX = Float.NaN;
    private float toScaleY = Float.NaN;
    private float toScaleZ = Float.NaN;
    /**
     * Taken on the first step past the delay, not in start, so changes made to the node during the
     * delay become the starting point.
     */
    private float fromAlpha;
    private float fromScaleX;
    private float fromScaleY;
    private float fromScaleZ;

    /**
     * Called each frame with the eased progress from 0 to 1.
     */
    public void onUpdate(float v) {
    }

    /**
     * Called once after the last step.
     */
    public void onComplete() {
    }

    public void setEasing(Easing easing) {
        this.easing = easing;
    }

    /**
     * Milliseconds to wait before the tween starts.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * The alpha (0 to 255) a Node target reaches.
     */
    public void setAlpha(int alpha) {
        toAlpha = alpha;
    }

    public void setScaleX(float scaleX) {
        toScaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        toScaleY = scaleY;
    }

    public void setScaleZ(float scaleZ) {
        toScaleZ = scaleZ;
    }

    void start(TweenTarget target, int duration, long time) {
        this.target = target;
        this.duration = duration;
        // The delay is read here, so calling setDelay after start does not move this run.
        startTime = time + delay;
        started = false;
    }

    /**
     * Advances to the given time and returns true once the tween has reached its end. Nothing
     * happens before the delay has passed.
     */
    boolean step(long time) {
        if (time < startTime) {
            return false;
        }
        Node node = target instanceof Node ? (Node) target : null;
        if (!started) {
            started = true;
            if (node != null) {
                fromAlpha = node.alpha();
                fromScaleX = node.scale().x;
                fromScaleY = node.scale().y;
                fromScaleZ = node.scale().z;
            }
        }
        // A zero or negative duration ends on the first step. Example: duration 400 with 100 ms
        // elapsed gives t = 0.25, which EASE_OUT_CUBIC turns into v = 0.578125.
        float t = duration > 0 ? Math.min(1.0f, (time - startTime) / (float) duration) : 1.0f;
        float v = easing != null ? easing.ease(t) : t;
        if (node != null) {
            if (!Float.isNaN(toAlpha)) {
                node.alpha(fromAlpha + (toAlpha - fromAlpha) * v);
            }
            if (!Float.isNaN(toScaleX)) {
                node.scale().x = fromScaleX + (toScaleX - fromScaleX) * v;
            }
            if (!Float.isNaN(toScaleY)) {
                node.scale().y = fromScaleY + (toScaleY - fromScaleY) * v;
            }
            if (!Float.isNaN(toScaleZ)) {
                node.scale().z = fromScaleZ + (toScaleZ - fromScaleZ) * v;
            }
        }
        onUpdate(v);
        // The end is judged on the raw fraction, not the eased value.
        return t >= 1.0f;
    }
}
