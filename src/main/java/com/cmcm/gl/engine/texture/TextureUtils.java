/*
 * Wraps the GLES20 calls for a texture's lifetime. createTexture allocates storage with no data
 * and sets filter and wrap; uploadSubImage copies a bitmap's pixels into part of that storage;
 * releaseTexture deletes the texture and clears the id. All calls need a current GL context and
 * change the GL_TEXTURE_2D binding.
 */
package com.cmcm.gl.engine.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.cmcm.gl.engine.resource.TextureOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Creates, fills and deletes GL textures.
 */
public class TextureUtils {

    /**
     * An empty linear RGBA texture of the given size, as a framebuffer's colour target.
     */
    public static TextureOptions createTexture(int width, int height) {
        // The id from the allocating overload is stored with linear set, so the options match the
        // texture's filter parameters.
        TextureOptions options = new TextureOptions(createTexture(width, height, GLES20.GL_RGBA, false, true), true);
        options.setSize(width, height);
        return options;
    }

    /**
     * Creates an empty texture and leaves it bound. repeat picks GL_REPEAT over clamping, linear
     * picks linear over nearest filtering.
     */
    public static int createTexture(int width, int height, int format, boolean repeat, boolean linear) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        int filter = linear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        // A null data pointer only allocates width by height storage, whose contents stay
        // undefined until written.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
        return ids[0];
    }

    /**
     * Writes an ARGB_8888 bitmap into the texture textureId at (x, y).
     */
    public static void uploadSubImage(int textureId, Bitmap bitmap, int x, int y) {
        // A direct native-order buffer that GL can read, sized to the bitmap's bytes: 4 bytes per
        // pixel for ARGB_8888, e.g. 64 by 32 gives 8192.
        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(pixels);
        // copyPixelsToBuffer advances the position, so it is rewound for GL to read from the
        // start.
        pixels.position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap.getWidth(), bitmap.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    public static void releaseTexture(TextureOptions options) {
        GLES20.glDeleteTextures(1, new int[]{options.getId()}, 0);
        // Zeroing the id lets LazyBitmapTexture upload again later.
        options.setId(0);
    }
}
