/*
 * Shares depth and stencil renderbuffers among framebuffer elements of equal size.
 * getOrCreateBuffer returns the first entry with matching width and height and adds the element as
 * a user. Otherwise it takes a new entry from the pool and allocates storage in the static
 * bufferMode. That mode starts at -1: the first allocation probes a combined depth-stencil format
 * and settles on 0 (combined) or 1 (separate), which later allocations reuse. releaseBuffer
 * removes a user and, once none remain, deletes the renderbuffers and drops the entry.
 */
package com.cmcm.gl.engine.buffer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.cmcm.gl.engine.monitor.buffer.BufferLog;
import com.cmcm.gl.engine.monitor.buffer.info.DebugInfo;
import com.cmcm.gl.engine.pool.ObjectPool;

import java.util.ArrayList;
import java.util.Iterator;

public class RenderBufferCache {
    /**
     * -1 means not yet probed, 0 combined storage, 1 separate depth and stencil; static, so every
     * cache shares it.
     */
    public static int bufferMode;
    private static EntryFactory entryFactory;

    static {
        bufferMode = -1;
        // One-slot scratch array reused by every gen and delete call; it holds only the latest id.
        idBuffer = new int[1];
        entryFactory = new EntryFactory();
    }

    private ArrayList<CachedBuffer> cache;
    private DebugInfo debugInfo;
    static int[] idBuffer;

    static class EntryFactory extends ObjectPool {
        EntryFactory() {
        }

        public CachedBuffer newEntry() {
            return new CachedBuffer();
        }

        @Override
        public Object create() {
            return newEntry();
        }
    }

    /**
     * Keyed by width and height. Both ids stay 0 until allocateStorage fills them, and users lists
     * the elements attached to them.
     */
    public static class CachedBuffer {
        public ArrayList<FrameBufferElement> users;
        int width;
        int height;
        int stencilId;
        int depthId;

        public CachedBuffer() {
            this.users = new ArrayList();
            this.stencilId = 0;
            this.depthId = 0;
        }

        public void addUser(FrameBufferElement element) {
            this.users.add(element);
        }

        public boolean isUnused() {
            return this.users.isEmpty();
        }

        public void removeUser(FrameBufferElement element) {
            this.users.remove(element);
        }

        public static CachedBuffer obtain() {
            return (CachedBuffer) RenderBufferCache.entryFactory.obtain();
        }
    }

    public RenderBufferCache() {
        this.cache = new ArrayList();
        // Resetting the shared mode makes the next allocation, in any cache, probe again.
        bufferMode = -1;
        // describe joins the manager dump and this cache's dump; it is handed to
        // BufferLog.beginDetail.
        this.debugInfo = new DebugInfo() {
            @Override
            public String describe() {
                return FrameBufferManager.dumpState() + "  " + RenderBufferCache.this.dumpCache();
            }
        };
    }

    /**
     * Creates storage sized to the element and stores the ids on the buffer. Mode -1 tries
     * combined storage and records mode 0 if GL reports no error for it; otherwise it deletes the
     * combined id and retries with separate buffers as mode 1. Other modes allocate nothing.
     */
    private void allocateStorage(int mode, CachedBuffer buffer, FrameBufferElement element) {
        switch (mode) {
            case -1:
                // Try a combined depth/stencil buffer first, fall back to separate buffers
                try {
                    allocateStorage(0, buffer, element);
                    // GL reports unsupported storage through its error flag, not an exception.
                    if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                        throw new IllegalStateException("BUFFER_MODE_SINGLE unsupported");
                    }
                    bufferMode = 0;
                    return;
                } catch (Exception e) {
                    BufferLog.end("BUFFER_MODE_SINGLE");
                    // depthId holds the combined id from the mode 0 attempt, so this frees it
                    // before mode 1 overwrites both ids. Any exception thrown by that attempt also
                    // lands here.
                    idBuffer[0] = buffer.depthId;
                    GLES20.glDeleteRenderbuffers(1, idBuffer, 0);
                    bufferMode = 1;
                    allocateStorage(1, buffer, element);
                    BufferLog.end("BUFFER_MODE_SINGLE");
                    return;
                }
            case 0:
                BufferLog.begin("BUFFER_MODE_SINGLE");
                GLES20.glGenRenderbuffers(1, idBuffer, 0);
                buffer.depthId = idBuffer[0];
                // Both fields hold one id; releaseBuffer deletes the second only when they differ.
                buffer.stencilId = idBuffer[0];
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, buffer.depthId);
                BufferLog.beginDetail("BUFFER_MODE_SINGLE", element.getWidth(), element.getHeight(), buffer.stencilId, buffer.depthId, this.debugInfo);
                // GL_DEPTH24_STENCIL8_OES comes from the OES_packed_depth_stencil extension.
                // Without that extension the call sets a GL error, which the mode -1 probe reads.
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES11Ext.GL_DEPTH24_STENCIL8_OES, element.getWidth(), element.getHeight());
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

                BufferLog.beginDetail("BUFFER_MODE_SINGLE", element.getWidth(), element.getHeight(), buffer.stencilId, buffer.depthId, this.debugInfo);
                return;
            case 1:
                BufferLog.begin("BUFFER_MODE_DOUBBLE");
                // Two renderbuffers, 16-bit depth then 8-bit stencil, each sized to the element.
                GLES20.glGenRenderbuffers(1, idBuffer, 0);
                buffer.depthId = idBuffer[0];
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, buffer.depthId);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, element.getWidth(), element.getHeight());
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
                BufferLog.beginDetail("BUFFER_MODE_SINGLE", element.getWidth(), element.getHeight(), buffer.stencilId, buffer.depthId, this.debugInfo);
                GLES20.glGenRenderbuffers(1, idBuffer, 0);
                buffer.stencilId = idBuffer[0];
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, buffer.stencilId);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, element.getWidth(), element.getHeight());
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
                BufferLog.beginDetail("BUFFER_MODE_SINGLE", element.getWidth(), element.getHeight(), buffer.stencilId, buffer.depthId, this.debugInfo);
                return;
            default:
                return;
        }
    }

    public CachedBuffer getOrCreateBuffer(FrameBufferElement element) {
        // The first match wins and gains a user. Two 256 × 256 elements share one entry with two
        // users, while a 256 × 128 element gets its own entry and storage.
        Iterator it = this.cache.iterator();
        while (it.hasNext()) {
            CachedBuffer cachedBuffer = (CachedBuffer) it.next();
            if (cachedBuffer.width == element.getWidth() && cachedBuffer.height == element.getHeight()) {
                cachedBuffer.addUser(element);
                return cachedBuffer;
            }
        }

        CachedBuffer created = CachedBuffer.obtain();
        created.width = element.getWidth();
        created.height = element.getHeight();
        created.addUser(element);
        // Storage is allocated only for new entries, using the mode settled by earlier calls, or
        // probing when it is -1.
        allocateStorage(bufferMode, created, element);
        this.cache.add(created);
        return created;
    }

    public String dumpCache() {
        // Lists each entry's index and size, not its ids or users.
        String str = "--buffer cache--" + "\n";
        str = str + "  cache: " + this.cache.size() + "  bufferMode:" + bufferMode + " \n";
        for (int i = 0; i < this.cache.size(); i++) {
            CachedBuffer cachedBuffer = this.cache.get(i);
            str = str + "    cache:" + i + "  width:" + cachedBuffer.width + "  height:" + cachedBuffer.height + "\n";
        }

        return str;
    }

    public void releaseBuffer(CachedBuffer cachedBuffer, FrameBufferElement frameBufferElement) {
        // Renderbuffers are deleted only when the last user leaves; stencilId is deleted
        // separately only in mode 1, where the ids differ.
        cachedBuffer.removeUser(frameBufferElement);
        if (cachedBuffer.isUnused()) {
            BufferLog.end("BUFFER_MODE_SINGLE");
            idBuffer[0] = cachedBuffer.depthId;
            GLES20.glDeleteRenderbuffers(1, idBuffer, 0);
            if (cachedBuffer.depthId != cachedBuffer.stencilId) {
                idBuffer[0] = cachedBuffer.stencilId;
                GLES20.glDeleteRenderbuffers(1, idBuffer, 0);
            }
            BufferLog.end("BUFFER_MODE_SINGLE");
            this.cache.remove(cachedBuffer);
        }
    }
}
