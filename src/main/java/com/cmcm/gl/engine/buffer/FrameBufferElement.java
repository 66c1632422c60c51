/*
 * Wraps one GL framebuffer object whose color attachment is a texture. Its depth and stencil
 * attachments come from RenderBufferCache, which shares them among all elements of the same size.
 * The constructor generates the framebuffer, takes a share of the cache entry, attaches all three
 * and checks completeness before unbinding. release hands back the cache share, deletes the
 * framebuffer and texture, and lowers the static count of live elements. Every GL call here needs
 * a current GL context on the calling thread.
 */
package com.cmcm.gl.engine.buffer;

import android.opengl.GLES20;

import com.cmcm.gl.engine.monitor.buffer.BufferLog;
import com.cmcm.gl.engine.resource.TextureOptions;
import com.cmcm.gl.engine.texture.TextureUtils;

public class FrameBufferElement {
    private static int count = 0;
    private RenderBufferCache.CachedBuffer bufferEntry;
    private int frameBufferId;
    private int height;
    private int sizeBytes;
    private TextureOptions texture;
    private int width;

    public FrameBufferElement(int width, int height) {
        this(width, height, TextureUtils.createTexture(width, height));
    }

    public FrameBufferElement(int width, int height, TextureOptions options) {
        this.width = width;
        this.height = height;
        // Four bytes per pixel: 256 × 128 gives 131,072 bytes, which FrameBufferManager adds to
        // its memory total.
        this.sizeBytes = ((width * height) * 4);
        BufferLog.end("FrameBufferElement");
        this.texture = options;
        BufferLog.endSize("FrameBufferElement", width, height);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        this.frameBufferId = ids[0];
        BufferLog.endSize("FrameBufferElement", width, height);
        // Width and height must already be set, because the cache matches entries by getWidth and
        // getHeight.
        this.bufferEntry = FrameBufferManager.getBufferCache().getOrCreateBuffer(this);
        int status;
        BufferLog.begin("FrameBufferElement");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, getTextureId(), 0);
        // In combined mode depthId and stencilId are the same renderbuffer, so one buffer fills
        // both attachment points.
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.bufferEntry.depthId);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.bufferEntry.stencilId);
        // An incomplete framebuffer throws with sizes, ids and cache state, after release() has
        // given back its cache share, framebuffer and texture; count is raised first because
        // release() lowers it.
        status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            String str = "FrameBuffer create faild :" + status + "  width:" + getWidth() + "  height:" + getHeight() + " id:" + getFrameBufferId() + " texture:" + getTextureId() + "\n";
            str = (str + "bufferCacheDetail:" + getBufferDetail() + "\n") + "frameBufferDetail:" + FrameBufferManager.dumpState() + "\n";
            BufferLog.begin(str);
            count++;
            release();
            throw new RuntimeException(str);
        }
        // Framebuffer 0 is bound afterwards, whatever was bound before construction.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        BufferLog.beginSize("FrameBufferElement", this.bufferEntry.depthId, this.bufferEntry.stencilId);
        count++;
    }

    public static int getCount() {
        return count;
    }

    public String getBufferDetail() {
        if (this.bufferEntry != null) {
            return "depthId:" + this.bufferEntry.depthId + "  stencilId:" + this.bufferEntry.stencilId + " width:" + this.bufferEntry.width + " height:" + this.bufferEntry.height;
        }
        return "";
    }

    public int getFrameBufferId() {
        return this.frameBufferId;
    }

    public int getTextureId() {
        // Valid only before release, which sets texture to null.
        return this.texture.getId();
    }

    public int getSizeBytes() {
        return this.sizeBytes;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void release() {
        // A second call does nothing, since bufferEntry is null after the first. The shared depth
        // and stencil storage is deleted only when this element was its last user.
        if (this.bufferEntry != null) {
            BufferLog.end("FrameBufferElement");
            FrameBufferManager.getBufferCache().releaseBuffer(this.bufferEntry, this);
            BufferLog.end("FrameBufferElement");
            GLES20.glDeleteFramebuffers(1, new int[]{this.frameBufferId}, 0);
            BufferLog.endSize("FrameBufferElement", this.width, this.height);
            if (this.texture != null) {
                TextureUtils.releaseTexture(this.texture);
            }
            BufferLog.endSize("FrameBufferElement", this.width, this.height);
            this.bufferEntry = null;
            this.frameBufferId = 0;
            this.texture = null;
            count--;
        }
    }
}
