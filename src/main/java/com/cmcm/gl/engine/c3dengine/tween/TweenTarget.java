/*
 * TweenManager fills the slot when a tween starts, and clears it on stop or when that same tween
 * finishes.
 */
package com.cmcm.gl.engine.c3dengine.tween;

/**
 * A tween target: holds the tween that runs on it, or null.
 */
public class TweenTarget {

    private Tween tweenChild;

    /**
     * Non-null while a tween runs on this target.
     */
    public Tween getTweenChild() {
        return tweenChild;
    }

    public void setTweenChild(Tween tween) {
        tweenChild = tween;
    }
}
