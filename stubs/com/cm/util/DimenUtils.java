package com.cm.util;

import android.content.res.Resources;

/**
 * Stand-in for the utility library's dimension helper, by the system display density.
 */
public final class DimenUtils {
    private DimenUtils() {
    }

    /** Rounds to the nearest pixel: 16 dp at density 2 gives 32. */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
