package com.touchfx.gl.core.texture;

import android.content.Context;

/**
 * Stand-in for the touch effects library's texture cache. It caches nothing: refresh and clear
 * have nothing to do.
 */
public class TextureCache {

    public TextureCache(Context context) {
    }

    public void refresh() {
    }

    public void clear() {
    }
}
