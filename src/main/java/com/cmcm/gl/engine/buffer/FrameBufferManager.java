/*
 * Keeps static registries of framebuffer elements and their texture entries, with a byte count
 * checked against a memory limit and a stack of bound framebuffers. createBuffer adds an element
 * to the count. obtainBuffer first reuses the buffer of a same-size texture entry not marked with
 * the current frame. pushBuffer and popBuffer nest drawing targets and restore the previous one on
 * pop, using BufferRef holders pooled in freeItems. trimMemory and releaseIdle recycle entries
 * that are stale by frame and time. init must run first, since every list and the cache start
 * null.
 */
package com.cmcm.gl.engine.buffer;

import android.opengl.GLES20;

import com.cmcm.gl.engine.monitor.buffer.BufferLog;
import com.cmcm.gl.engine.renderer.FrameClock;
import com.cmcm.gl.engine.util.Units;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FrameBufferManager {
    private static ArrayList<BufferRef> boundStack = null;
    private static RenderBufferCache bufferCache = null;
    private static ArrayList<FrameBufferElement> buffers = null;
    private static ArrayList<BufferRef> freeItems = null;
    private static int lastFrame = 0;
    /**
     * Equals 8 × 1024 × 1024 bytes until setMaxMemoryForSize replaces it.
     */
    public static int maxMemory = 8388608;
    private static ArrayList<TextureEntry> textures = null;
    private static ArrayList<TextureEntry> texturesToRelease = null;
    private static int usedMemory = 0;
    /**
     * Sorts texture entries by ascending frame, so the least recently marked come first; a null
     * entry counts as frame 0.
     */
    public static FrameComparator idleComparator;

    static class BufferRef {
        public FrameBufferElement buffer;

        public BufferRef(FrameBufferElement frameBufferElement) {
            this.buffer = frameBufferElement;
        }

        public void clear() {
            this.buffer = null;
        }
    }

    private static class FrameComparator implements Comparator<TextureEntry> {
        private FrameComparator() {
        }

        public int compareLastFrame(TextureEntry first, TextureEntry second) {
            return (first != null ? first.frame : 0) - (second != null ? second.frame : 0);
        }

        @Override
        public int compare(TextureEntry first, TextureEntry second) {
            return compareLastFrame(first, second);
        }
    }

    static {

        idleComparator = new FrameComparator();
    }

    public static float toMegabytes(int numBytes) {
        return Units.megabytes(numBytes);
    }

    public static void init() {
        bufferCache = new RenderBufferCache();
        textures = new ArrayList();
        buffers = new ArrayList();
        texturesToRelease = new ArrayList();
        boundStack = new ArrayList();
        freeItems = new ArrayList();
        usedMemory = 0;
        lastFrame = 0;
    }

    public static void setMaxMemoryForSize(int width, int height) {
        // Room for two full RGBA buffers of that size: 720 × 1280 gives 720 × 1280 × 4 × 2 =
        // 7,372,800 bytes.
        maxMemory = ((width * height) * 4) * 2;
    }

    public static void removeBuffer(FrameBufferElement frameBufferElement) {
        buffers.remove(frameBufferElement);
        frameBufferElement.release();
        // getSizeBytes still holds the size after release, so the count drops by the full amount.
        usedMemory -= frameBufferElement.getSizeBytes();
    }

    /**
     * Binds, checks completeness, clears with the given mask, then pushes. On failure it throws
     * with the framebuffer still bound and the stack unchanged. Each push needs a matching
     * popBuffer.
     */
    public static void pushBuffer(FrameBufferElement frameBufferElement, int clearMask) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferElement.getFrameBufferId());

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            String str = "FrameBuffer create faild :" + status + "  width:" + frameBufferElement.getWidth() + "  height:" + frameBufferElement.getHeight() + " id:" + frameBufferElement.getFrameBufferId() + " texture:" + frameBufferElement.getTextureId() + "\n";
            str = (str + "bufferCacheDetail:" + frameBufferElement.getBufferDetail() + "\n") + "frameBufferDetail:" + dumpState() + "\n";
            BufferLog.begin(str);
            throw new RuntimeException(str);
        }
        GLES20.glClear(clearMask);
        boundStack.add(wrapItem(frameBufferElement));
    }

    private static void recycleRef(BufferRef bufferRef) {
        bufferRef.clear();
        freeItems.add(bufferRef);
    }

    public static void removeTexture(TextureEntry frameBufferTexture) {
        textures.remove(frameBufferTexture);
    }

    public static RenderBufferCache getBufferCache() {
        return bufferCache;
    }

    public static FrameBufferElement obtainBuffer(int width, int height) {
        int size = textures.size();
        // Takes the first entry in list order that matches exactly. With a 256 × 256 entry marked
        // this frame and another marked earlier, it returns the second. With no match it creates
        // an element, which adds no texture entry.
        for (int i = 0; i < size; i++) {
            TextureEntry frameBufferTexture = textures.get(i);
            if (frameBufferTexture.frame != FrameClock.getFrame() && frameBufferTexture.getWidth() == width && frameBufferTexture.getHeight() == height) {
                return frameBufferTexture.getBuffer();
            }
        }
        return createBuffer(width, height);
    }

    public static void clearBuffer(FrameBufferElement frameBufferElement) {
        // Pushes onto the stack like pushBuffer, so the caller must call popBuffer afterwards.
        pushBuffer(frameBufferElement, GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
    }

    public static void addTexture(TextureEntry frameBufferTexture) {
        textures.add(frameBufferTexture);
    }

    public static FrameBufferElement createBuffer(int width, int height) {
        FrameBufferElement element = new FrameBufferElement(width, height);
        buffers.add(element);
        usedMemory += element.getSizeBytes();
        return element;
    }

    public static String dumpState() {
        // rfbe is the live element count from FrameBufferElement; idleFrame is how many frames ago
        // each entry was marked.
        String result = ("\n--framebuffer--" + " \n") + "  memory:" + toMegabytes(usedMemory) + "   maximum:" + toMegabytes(maxMemory) + "  fbt:" + textures.size() + "  fbe:" + buffers.size() + "  rfbe:" + FrameBufferElement.getCount();

        result = result + " \n";
        for (int i = 0; i < textures.size(); i++) {
            TextureEntry frameBufferTexture = textures.get(i);
            result = (result + "     buffer width:" + frameBufferTexture.getWidth() + "  height:" + frameBufferTexture.getHeight() + "  id:" + frameBufferTexture.getElement().getFrameBufferId() + "  idleFrame:" + (FrameClock.getFrame() - frameBufferTexture.frame) + "  idleTime:" + ((FrameClock.getTime() - frameBufferTexture.time) / 1000L)) + " \n";
        }
        return result + bufferCache.dumpCache();
    }

    public static void bindBuffer(FrameBufferElement element) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, element.getFrameBufferId());
    }

    private static BufferRef wrapItem(FrameBufferElement frameBufferElement) {
        BufferRef bufferRef;
        // Reuses a pooled holder when one exists, else allocates one.
        if (freeItems.isEmpty()) {
            bufferRef = new BufferRef(frameBufferElement);
        } else {
            bufferRef = freeItems.remove(0);
            bufferRef.buffer = frameBufferElement;
        }
        return bufferRef;
    }

    public static void releaseIdle() {
        int size = textures.size();
        int frame = FrameClock.getFrame();
        for (int i = 0; i < size; i++) {
            TextureEntry frameBufferTexture = textures.get(i);
            // An entry goes only when its time is over 15000 units old and its frame is two or
            // more from the current one. At frame 100 an entry at 99 stays and one at 98 goes.
            // Entries are collected before any recycle call, so recycling never runs while
            // textures is being walked.
            if (FrameClock.getTime() - frameBufferTexture.time > 15000L && Math.abs(frame - frameBufferTexture.frame) > 1) {
                texturesToRelease.add(frameBufferTexture);
            }
        }
        int releaseCount = texturesToRelease.size();
        for (int i = 0; i < releaseCount; i++) {
            texturesToRelease.get(i).recycle();
        }
        texturesToRelease.clear();
    }

    public static void popBuffer() {
        // Unbinds, drops the top, then rebinds the new top if there is one; with an empty stack
        // remove(-1) throws IndexOutOfBoundsException.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        recycleRef(boundStack.remove(boundStack.size() - 1));
        if (boundStack.size() > 0) {
            bindBuffer(boundStack.get(boundStack.size() - 1).buffer);
        }
    }

    public static void trimMemory() {
        int frame = FrameClock.getFrame();
        // Runs at most once per frame and only at or above the limit. With usedMemory exactly
        // equal to maxMemory it sorts but recycles nothing, since the loop runs only while
        // usedMemory is above the limit.
        if (usedMemory >= maxMemory && lastFrame != frame) {
            Collections.sort(textures, idleComparator);
            lastFrame = frame;
            for (int i = 0; i < textures.size() && usedMemory > maxMemory; i++) {
                TextureEntry frameBufferTexture = textures.get(i);
                // Entries marked with the current frame are kept.
                if (frameBufferTexture.frame != frame) {
                    // recycle() removes the entry, so the next one moves into this index.
                    frameBufferTexture.recycle();
                    i--;
                }
            }
        }
    }
}
