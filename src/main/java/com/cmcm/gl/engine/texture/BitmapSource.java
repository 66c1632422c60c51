/*
 * Lets an atlas place a bitmap by its width and height first and call getBitmap only when
 * uploading, possibly again after a recycle.
 */
package com.cmcm.gl.engine.texture;

import android.graphics.Bitmap;

/**
 * A bitmap an atlas can pack: its size is known before the pixels are fetched.
 */
public interface BitmapSource {
    Bitmap getBitmap();

    int getWidth();

    int getHeight();

    /**
     * True when the atlas may recycle the bitmap once uploaded; getBitmap then reloads it.
     */
    boolean shouldRecycle();
}
