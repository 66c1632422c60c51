/*
 * Places bitmaps in a texture with a binary-tree packer, but getRegion only chooses positions and
 * computes coordinates, while uploadAll sends all pixels later. The constructor packs a 4x4
 * placeholder before anything else, so emptyRegion already exists for oversized requests. When
 * uploadAll finds the texture id at 0, it creates the texture and writes every cached source at
 * its stored position. Nothing here empties the cache, so each such upload covers every region
 * placed so far.
 */
package com.cmcm.gl.engine.texture.atlas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;

import com.cmcm.gl.engine.renderer.FrameClock;
import com.cmcm.gl.engine.resource.TextureOptions;
import com.cmcm.gl.engine.texture.BitmapSource;
import com.cmcm.gl.engine.texture.Texture;
import com.cmcm.gl.engine.texture.TextureUtils;

import java.util.HashMap;
import java.util.Map;

public class PackingAtlasTexture extends Texture {
    private PackNode root;

    /**
     * Every placed source and its region; uploadAll iterates this map, so it is also the list of
     * what to draw.
     */
    private Map<BitmapSource, AtlasRegion> regions;
    private AtlasRegion emptyRegion;
    private PlaceholderBitmap placeholder;
    
    private int width;
    private int height;
    private float halfTexelU = 0f;
    private float halfTexelV = 0f;
    
    private int padding;
    private boolean hasPadding;

    /**
     * Fields are set before the closing getRegion call because that call reads size, padding and
     * the half-texel offsets.
     */
    public PackingAtlasTexture(int width, int height, int padding, boolean hasPadding) {
        super(2, new TextureOptions(0, true));
        
        this.padding = padding;
        this.hasPadding = hasPadding;
        root = new PackNode(0, 0, width, height, null, null, true);
        regions = new HashMap<BitmapSource, AtlasRegion>();
        this.width = width;
        this.height = height;
        placeholder = new PlaceholderBitmap();
        
        // Half a texel, used to inset texture coordinates
        halfTexelU = 0.5f / width;
        halfTexelV = 0.5f / height;
        // Packed first, at the origin plus padding, so too large images get a region back.
        emptyRegion = getRegion(placeholder);
    }

    /**
     * Depth-first search for a free leaf of exactly the requested size, splitting oversized
     * leaves; returns null when no leaf fits.
     */
    private PackNode insertNode(PackNode item, AtlasRegion region) {
        PackNode result = null;

        // Inner nodes keep isFree true; the left subtree is tried first, then the right.
        if ((item.isFree) && (item.left != null && item.right != null)) {
            result = insertNode(item.left, region);
            if (result == null) {
                result = insertNode(item.right, region);
            }
        } else {
            // An occupied leaf has no children and can never be reused.
            if (!item.isFree) {
                return null;
            }

            if ((item.region.width < region.width)
                    || (item.region.height < region.height)) {
                return null;
            }

            // An exact fit is returned without splitting, leaving no spare strip.
            if ((item.region.width == region.width)
                    && (item.region.height == region.height)) {
                return item;
            }

            item.left = new PackNode();
            item.right = new PackNode();

            // Cuts along the axis with more spare room. Example: a 100x40 leaf and a 30x30 request
            // have spare 70 and 10, so an x cut gives left 30x40 and right 70x40; the 30x40 part
            // is then cut along y into 30x30 and 30x10.
            if ((item.region.width - region.width)
                    > (item.region.height - region.height)) {
                item.left.region.x = item.region.x;
                item.left.region.y = item.region.y;
                item.left.region.width = region.width;
                item.left.region.height = item.region.height;

                item.right.region.x = item.region.x + region.width;
                item.right.region.y = item.region.y;
                item.right.region.width = item.region.width - region.width;
                item.right.region.height = item.region.height;
            } else {
                item.left.region.x = item.region.x;
                item.left.region.y = item.region.y;
                item.left.region.width = item.region.width;
                item.left.region.height = region.height;

                item.right.region.x = item.region.x;
                item.right.region.y = item.region.y + region.height;
                item.right.region.width = item.region.width;
                item.right.region.height = item.region.height - region.height;
            }

            // The left child now equals the request in one dimension, so the recursion either fits
            // it or cuts once more.
            result = insertNode(item.left, region);
        }

        return result;
    }
    
    @Override
    public void uploadAll() {
        if (getInfo().getId() == 0) {
            int handle = TextureUtils.createTexture(width, height, GLES20.GL_RGBA, false, true);
            getInfo().setId(handle);
            getInfo().setSize(width, height);
            
            for (Map.Entry<BitmapSource, AtlasRegion> entry: regions.entrySet()) {
                BitmapSource image = entry.getKey();
                AtlasRegion region = entry.getValue();
                
                Bitmap bitmap = image.getBitmap(); 
                Bitmap uploadBitmap = bitmap;
                // Non-ARGB_8888 bitmaps are redrawn through a Canvas into an ARGB_8888 copy before
                // upload.
                if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    uploadBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(uploadBitmap);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
                
                TextureUtils.uploadSubImage(getTarget(), uploadBitmap, region.x, region.y);
                
                // The source's bitmap is recycled after upload when it asks to be; the placeholder
                // always asks, and hands out a new bitmap on each getBitmap call.
                if (image.shouldRecycle()) {
                    bitmap.recycle();
                }
            }
        }
    }
    
    /**
     * Gives the cached region, packs a new one, returns emptyRegion for an image larger than the
     * atlas, or null when no leaf fits; no pixels move here.
     */
    public AtlasRegion getRegion(BitmapSource image) {
        AtlasRegion region = null;
        
        if (image.getWidth() > width || image.getHeight() > height) {
            // Too large for the atlas
            region = emptyRegion;
        } else if (!regions.containsKey(image)) {
            // Margin for both sides, e.g. padding 1 with hasPadding gives (1+1)*2 = 4.
            final int totalPadding = (padding + (hasPadding ? 1 : 0)) << 1;
            
            region = new AtlasRegion(0, 0, image.getWidth() + totalPadding, image.getHeight() + totalPadding);
            PackNode node = insertNode(root, region);

            if (node == null) {
                return null;
            }

            node.isFree = false;
            // The node keeps the padded cell; the copy is shrunk to the image and shifted in by
            // half the margin, 2 pixels for a margin of 4.
            region = new AtlasRegion(node.region);

            region.width -= totalPadding;
            region.height -= totalPadding;
            
            region.x += totalPadding >> 1;
            region.y += totalPadding >> 1;
            
            // Each edge is divided by the atlas size and moved half a texel inward; on a 128-wide
            // atlas, x=2 with width 8 gives u from 2.5/128 to 9.5/128.
            region.uvTopLeft.x = (float)region.x / (float)width + halfTexelU;
            region.uvTopLeft.y = (float)region.y / (float)height + halfTexelV;
            
            region.uvTopRight.x = (float)(region.x + region.width) / (float) width - halfTexelU;
            region.uvTopRight.y = (float)region.y / (float) height + halfTexelV;
            
            region.uvBottomLeft.x = (float)region.x / (float) width + halfTexelU;
            region.uvBottomLeft.y = (float)(region.y + region.height) / (float) height - halfTexelV;
            
            region.uvBottomRight.x = (float)(region.x + region.width) / (float) width - halfTexelU;
            region.uvBottomRight.y = (float)(region.y + region.height) / (float) height - halfTexelV;

            regions.put(image, region);
        } else {
            region = regions.get(image);
        }
        
        // Set on cache hits and on the oversized fallback too, so it records the latest lookup.
        region.lastUsedFrame = FrameClock.getFrame();

        return region;
    }

    static final class PackNode {
        public AtlasRegion region;

        public boolean isFree = false;
        public PackNode left;
        public PackNode right;

        public PackNode() {
            region = new AtlasRegion();
            isFree = true;
        }

        public PackNode(int x, int y, int width, int height, PackNode left,
                PackNode right, boolean isFree) {
            region = new AtlasRegion(x, y, width, height);
            this.left = left;
            this.right = right;
            this.isFree = isFree;
        }
    }
    
    /**
     * A blank 4x4 source whose region stands in for images that exceed the atlas.
     */
    static class PlaceholderBitmap implements BitmapSource {
        @Override
        public Bitmap getBitmap() {
            return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        }

        @Override
        public int getWidth() {
            return 4;
        }

        @Override
        public int getHeight() {
            return 4;
        }

        @Override
        public boolean shouldRecycle() {
            return true;
        }
        
    }
}
