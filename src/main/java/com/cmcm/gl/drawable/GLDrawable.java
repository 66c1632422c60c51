/*
 * Abstract base for drawables rendered through a DrawNode. Subclasses supply prepare and draw.
 * This class keeps three flags, force clip, force matrix update and skip clip, which start false
 * and which callers read through the getters.
 */
package com.cmcm.gl.drawable;

import com.cmcm.gl.engine.c3dengine.render.RenderContext;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.engine.texture.Texture;
import com.cmcm.gl.engine.upload.TextureUploader;

public abstract class GLDrawable implements RenderContext {
    private boolean mForceClip = false;
    private boolean mForceUpdateMatrix;
    private boolean mSkipClip;

    public abstract void draw(DrawNode node);

    public boolean forceClip() {
        return this.mForceClip;
    }

    public boolean forceUpdateMatrix() {
        return this.mForceUpdateMatrix;
    }

    public abstract void prepare(DrawNode node);

    /**
     * Final, so every subclass uploads the same way; a null texture is skipped rather than passed
     * to TextureUploader.
     */
    @Override
    public final void prepareTexture(Texture texture) {
        if (texture != null) {
            TextureUploader.upload(texture);
        }
    }

    public void setForceClipEnabled(boolean enabled) {
        this.mForceClip = enabled;
    }

    public void setForceUpdateMatrix(boolean enabled) {
        this.mForceUpdateMatrix = enabled;
    }

    public void setSkipClip(boolean enabled) {
        this.mSkipClip = enabled;
    }

    public boolean skipClip() {
        return this.mSkipClip;
    }
}
