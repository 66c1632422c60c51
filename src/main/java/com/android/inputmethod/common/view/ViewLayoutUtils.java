/*
 * Creates layout params of the type a frame or relative container expects. It then positions a
 * view by setting its size and its left and top margins, which serve as absolute offsets from the
 * parent's top left in those containers.
 */
package com.android.inputmethod.common.view;

import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.GLViewGroup;
import com.cmcm.gl.widget.GLFrameLayout;
import com.cmcm.gl.widget.GLRelativeLayout;

/**
 * Places views at absolute positions in a frame or relative layout, through their margins.
 */
public final class ViewLayoutUtils {
    private ViewLayoutUtils() {
    }

    public static GLViewGroup.MarginLayoutParams createLayoutParams(GLViewGroup container,
            int width, int height) {
        // Any container that is not a GLRelativeLayout gets frame layout params.
        if (container instanceof GLRelativeLayout) {
            return new GLRelativeLayout.LayoutParams(width, height);
        }
        return new GLFrameLayout.LayoutParams(width, height);
    }

    /** Puts the view's top left at (x, y) of its parent, at the given size. */
    public static void layoutView(GLView view, int x, int y, int width, int height) {
        // The cast requires the view's params to be margin params, as those from
        // createLayoutParams are.
        final GLViewGroup.MarginLayoutParams params =
                (GLViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        // The right and bottom margins are zeroed, so only the left and top offsets place the
        // view.
        params.setMargins(x, y, 0, 0);
        // Setting the params back is what makes the changed size and margins trigger a new layout.
        view.setLayoutParams(params);
    }
}
