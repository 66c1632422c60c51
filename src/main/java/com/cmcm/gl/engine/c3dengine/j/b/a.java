package com.cmcm.gl.engine.c3dengine.j.b;

import com.cmcm.gl.engine.c3dengine.j.d;

/**
 * A tween target: holds the tween that runs on it, or null.
 */
public class a {

    private d tweenChild;

    /**
     * Non-null while a tween runs on this target.
     */
    public d getTweenChild() {
        return tweenChild;
    }

    public void setTweenChild(d tween) {
        tweenChild = tween;
    }
}
