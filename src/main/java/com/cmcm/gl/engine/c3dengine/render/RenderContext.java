/*
 * A one-method callback; implementers decide how and when each texture passed in gets uploaded.
 */
package com.cmcm.gl.engine.c3dengine.render;

import com.cmcm.gl.engine.texture.Texture;

/**
 * What a scene node is prepared with before it draws: the means to get its textures onto the GPU.
 */
public interface RenderContext {
    void prepareTexture(Texture texture);
}
