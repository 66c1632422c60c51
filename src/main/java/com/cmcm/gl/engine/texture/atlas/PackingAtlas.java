/*
 * Packs bitmaps into one GL texture using a binary tree of rectangles, and uploads each bitmap's
 * pixels as soon as it is placed. getRegion answers from a cache or places the image through
 * insertNode, which walks and splits the tree. reset empties the tree and cache and packs a 4x4
 * placeholder, whose region is handed out for images larger than the atlas. ensureTexture creates
 * the texture when its id is 0 and then clears, so emptyRegion stays null until it or clear has
 * run.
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

public class PackingAtlas extends Texture {
    /**
     * Covers the whole atlas from (0,0); reset detaches its children but never replaces it.
     */
    private PackNode root;

    /**
     * Keyed by the source's equals/hashCode, so a repeated request reuses the earlier spot instead
     * of packing again.
     */
    private Map<BitmapSource, AtlasRegion> regions;
    private AtlasRegion emptyRegion;
    private PlaceholderBitmap placeholder;
    
    private int width;
    private int height;
    private float halfTexelU = 0f;
    private float halfTexelV = 0f;
    
    /**
     * Margin in pixels on each side of every image; hasPadding adds one more pixel per side.
     */
    private int padding;
    private boolean hasPadding;

    public PackingAtlas(int width, int height, int padding, boolean hasPadding) {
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
        // For a 256-wide atlas this is 0.5/256, about 0.00195, so edge coordinates fall on texel
        // centres.
        halfTexelV = 0.5f / height;
    }

    /**
     * Returns a free leaf matching region exactly, or null if none fits. A free inner node tries
     * its left subtree before its right. A larger leaf is cut along x when its spare width exceeds
     * its spare height, else along y, and the call recurses into the left part. Example: a 64x64
     * leaf and a 16x8 request have spare 48 and 56, so a y cut gives 64x8 and 64x56; the 64x8 part
     * is then cut along x into 16x8, an exact fit.
     */
    private PackNode insertNode(PackNode item, AtlasRegion region) {
        PackNode result = null;

        // If we're not a leaf
        if ((item.isFree) && (item.left != null && item.right != null)) {
            result = insertNode(item.left, region);
            if (result == null) {
                result = insertNode(item.right, region);
            }
        } else {
            // There's already an image in here
            if (!item.isFree) {
                return null;
            }

            // We're too small
            if ((item.region.width < region.width)
                    || (item.region.height < region.height)) {
                return null;
            }

            // If we perfectly fit the image then return ourselves
            if ((item.region.width == region.width)
                    && (item.region.height == region.height)) {
                return item;
            }

            // We're too big, time to split ourselves
            item.left = new PackNode();
            item.right = new PackNode();

            if ((item.region.width - region.width)
                    > (item.region.height - region.height)) {
                // split along the x axis
                item.left.region.x = item.region.x;
                item.left.region.y = item.region.y;
                item.left.region.width = region.width;
                item.left.region.height = item.region.height;

                item.right.region.x = item.region.x + region.width;
                item.right.region.y = item.region.y;
                item.right.region.width = item.region.width - region.width;
                item.right.region.height = item.region.height;
            } else {
                // split along the y axis
                item.left.region.x = item.region.x;
                item.left.region.y = item.region.y;
                item.left.region.width = item.region.width;
                item.left.region.height = region.height;

                item.right.region.x = item.region.x;
                item.right.region.y = item.region.y + region.height;
                item.right.region.width = item.region.width;
                item.right.region.height = item.region.height - region.height;
            }

            result = insertNode(item.left, region);
        }

        return result;
    }
    
    /**
     * Pixels already in the texture stay; only the layout is forgotten, and the placeholder is
     * packed again at the origin.
     */
    private void reset() {
        root.left = null;
        root.right = null;
        regions.clear();
        emptyRegion = getRegion(placeholder);
    }
    
    /**
     * Returns the cached region, places and uploads on a first request, returns emptyRegion for an
     * image wider or taller than the atlas, or null when the tree has no room; each returned
     * region is stamped with the current frame.
     */
    public AtlasRegion getRegion(BitmapSource image) {
        AtlasRegion region = null;
        
        if (image.getWidth() > width || image.getHeight() > height) {
            // Too large for the atlas
            region = emptyRegion;
        } else if (!regions.containsKey(image)) {
            // Margin for both sides: padding 2 with hasPadding gives (2+1)*2 = 6, so a 10x10 image
            // reserves a 16x16 cell.
            final int totalPadding = (padding + (hasPadding ? 1 : 0)) << 1;
            
            region = new AtlasRegion(0, 0, image.getWidth() + totalPadding, image.getHeight() + totalPadding);
            PackNode node = insertNode(root, region);

            if (node == null) {
                return null;
            }

            node.isFree = false;
            // A copy, so the node keeps the padded cell; the copy shrinks to the image and moves
            // in by half the margin, 3 pixels for a margin of 6.
            region = new AtlasRegion(node.region);

            region.width -= totalPadding;
            region.height -= totalPadding;
            
            region.x += totalPadding >> 1;
            region.y += totalPadding >> 1;
            
            // Edges divided by atlas size, pulled half a texel inward; top uses the smaller y.
            // With x=3 and width 10 in a 256 atlas, u runs from 3.5/256 to 12.5/256.
            region.uvTopLeft.x = (float)region.x / (float)width + halfTexelU;
            region.uvTopLeft.y = (float)region.y / (float)height + halfTexelV;
            
            region.uvTopRight.x = (float)(region.x + region.width) / (float) width - halfTexelU;
            region.uvTopRight.y = (float)region.y / (float) height + halfTexelV;
            
            region.uvBottomLeft.x = (float)region.x / (float) width + halfTexelU;
            region.uvBottomLeft.y = (float)(region.y + region.height) / (float) height - halfTexelV;
            
            region.uvBottomRight.x = (float)(region.x + region.width) / (float) width - halfTexelU;
            region.uvBottomRight.y = (float)(region.y + region.height) / (float) height - halfTexelV;

            regions.put(image, region);
            
            Bitmap bitmap = image.getBitmap(); 
            Bitmap uploadBitmap = bitmap;
            // Sources in another config are redrawn into an ARGB_8888 copy through a Canvas before
            // upload.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                uploadBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(uploadBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
            
            TextureUtils.uploadSubImage(getTarget(), uploadBitmap, region.x, region.y);
            
            // Only the source's own bitmap is recycled, after the upload.
            if (image.shouldRecycle()) {
                bitmap.recycle();
            }
        } else {
            region = regions.get(image);
        }
        
        region.lastUsedFrame = FrameClock.getFrame();

        return region;
    }

    public void clear() {
        reset();
    }

    public AtlasRegion getEmptyRegion() {
        return emptyRegion;
    }
    
    /**
     * Creates and sizes the texture only while the id is 0. The clear that follows drops earlier
     * regions and uploads the placeholder into the new texture.
     */
    public void ensureTexture() {
        if (getInfo().getId() == 0) {
            int handle = TextureUtils.createTexture(width, height, GLES20.GL_RGBA, false, true);
            getInfo().setId(handle);
            getInfo().setSize(width, height);
            
            clear();
        }
    }

    /**
     * A leaf is either free or holds one image; an inner node keeps isFree true and its two
     * children split its rectangle.
     */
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
     * Yields a new blank 4x4 ARGB_8888 bitmap on each call, which getRegion recycles once it is
     * uploaded.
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
