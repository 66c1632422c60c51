/*
 * A base for a GL view that draws gesture trails over the keyboard, created on the keyboard
 * environment's context. Subclasses do the drawing and implement onRelease. setEnabled stores the
 * switch and invalidates so the next frame reflects it, and setBounds places the view in its
 * parent.
 */
package com.android.inputmethod.keyboard.gesture;

import com.android.inputmethod.common.view.ViewLayoutUtils;
import com.cmcm.gl.view.GLView;
import com.cmcm.keyboard.base.KeyboardEnvironment;

/**
 * A GL view that draws over the keyboard, placed at the keyboard's bounds, and frees what it
 * holds on release.
 */
public abstract class GestureTrailRenderer extends GLView {
    private boolean enabled = true;

    protected GestureTrailRenderer() {
        super(KeyboardEnvironment.getInstance().getContext());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidate();
    }

    /**
     * @param boundsXYWH x, y, width and height of this view in its parent
     * @param width the keyboard width
     * @param height the keyboard height
     */
    public void setBounds(int[] boundsXYWH, int width, int height) {
        ViewLayoutUtils.layoutView(this, boundsXYWH[0], boundsXYWH[1], boundsXYWH[2],
                boundsXYWH[3]);
    }

    public abstract void onRelease();
}
