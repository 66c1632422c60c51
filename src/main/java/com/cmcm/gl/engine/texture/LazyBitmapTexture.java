/*
 * Defers the bitmap until upload, which TextureUploader reaches through uploadAll. Upload creates
 * a GL texture of the bitmap's size, applies this texture's wrap modes, copies the pixels in,
 * stores the id and size in the info and recycles the bitmap. A nonzero id marks the texture as
 * uploaded.
 */
package com.cmcm.gl.engine.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.cmcm.gl.engine.resource.TextureOptions;

/**
 * A texture whose bitmap is fetched from its getter only when it is first uploaded; the bitmap is
 * recycled once it is on the GPU.
 */
public class LazyBitmapTexture extends Texture {
    /**
     * Must be set before the first upload, which calls it without a null check.
     */
    private BitmapGetter getter;

    public interface BitmapGetter {
        Bitmap getBitmap();
    }

    public LazyBitmapTexture() {
        super(1, new TextureOptions(0, true));
    }

    public LazyBitmapTexture(BitmapGetter getter) {
        this();
        this.getter = getter;
    }

    public void setBitmapGetter(BitmapGetter getter) {
        this.getter = getter;
    }

    /**
     * Does nothing once the texture has an id.
     */
    public void upload() {
        if (getInfo().getId() == 0) {
            Bitmap bitmap = getter.getBitmap();
            int id = TextureUtils.createTexture(bitmap.getWidth(), bitmap.getHeight(), GLES20.GL_RGBA, false, getInfo().isLinear());
            // Overrides the clamp wrap that createTexture set, while the new texture is still
            // bound.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, getWrapS());
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, getWrapT());
            TextureUtils.uploadSubImage(id, bitmap, 0, 0);
            getInfo().setId(id);
            getInfo().setSize(bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
        }
    }

    @Override
    public void uploadAll() {
        upload();
    }
}
