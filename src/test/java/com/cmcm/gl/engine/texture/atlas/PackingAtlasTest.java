/*
 * Checks rectangle packing into a 64 by 64 atlas: where the first region lands, the half-texel uv
 * inset, reuse of a region for the same source, and what sources that cannot fit get back.
 * PackingAtlas, once its texture exists, uploads and recycles each bitmap as it is packed, while
 * PackingAtlasTexture keeps bitmaps until uploadAll.
 */
package com.cmcm.gl.engine.texture.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cmcm.gl.engine.texture.BitmapSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackingAtlasTest {

    /**
     * Bitmap source of a given size that asks to be recycled after upload.
     */
    private static class Source implements BitmapSource {
        final Bitmap bitmap;

        Source(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getWidth() {
            return bitmap.getWidth();
        }

        public int getHeight() {
            return bitmap.getHeight();
        }

        public boolean shouldRecycle() {
            return true;
        }
    }

    @Test
    public void packsWithHalfTexelUvsAndUploadsAtOnce() {
        PackingAtlas atlas = new PackingAtlas(64, 64, 1, true);
        atlas.ensureTexture();
        assertEquals(2, atlas.getEmptyRegion().x);
        Source source = new Source(10, 10);
        AtlasRegion region = atlas.getRegion(source);
        assertTrue(source.bitmap.isRecycled());
        assertEquals(2, region.x);
        assertEquals(10, region.y);
        // Uvs are inset by half a texel: the 10 by 10 region at (2, 10) spans pixels 2.5 to 11.5
        // and 10.5 to 19.5, each divided by 64.
        assertEquals(2.5f / 64, region.uvTopLeft.x, 1e-6f);
        assertEquals(10.5f / 64, region.uvTopLeft.y, 1e-6f);
        assertEquals(11.5f / 64, region.uvBottomRight.x, 1e-6f);
        assertEquals(19.5f / 64, region.uvBottomRight.y, 1e-6f);
        // The same source gets the same region, a source wider than the atlas gets the empty
        // region, and 60 by 60 no longer fits, giving null.
        assertSame(region, atlas.getRegion(source));
        assertSame(atlas.getEmptyRegion(), atlas.getRegion(new Source(65, 4)));
        assertNull(atlas.getRegion(new Source(60, 60)));
    }

    @Test
    public void textureAtlasUploadsOnUploadAll() {
        PackingAtlasTexture atlas = new PackingAtlasTexture(64, 64, 1, false);
        Source source = new Source(10, 10);
        AtlasRegion region = atlas.getRegion(source);
        assertEquals(7, region.y);
        // The bitmap stays unrecycled until uploadAll, because this atlas holds uploads back.
        assertFalse(source.bitmap.isRecycled());
        atlas.uploadAll();
        assertTrue(source.bitmap.isRecycled());
        // A 100 wide source still gets a region here, while 63 by 63 does not fit.
        assertNotNull(atlas.getRegion(new Source(100, 4)));
        assertNull(atlas.getRegion(new Source(63, 63)));
    }
}
