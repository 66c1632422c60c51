/*
 * Calls the texture's uploadAll, so what gets sent, if anything, is up to the Texture subclass.
 */
package com.cmcm.gl.engine.upload;

import com.cmcm.gl.engine.texture.Texture;

/**
 * Sends a texture's pending pixels to the GPU; call on the render thread.
 */
public class TextureUploader {
    public static void upload(Texture texture) {
        texture.uploadAll();
    }
}
