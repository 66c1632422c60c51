/*
 * Builds a lazily drawn texture for a string. The constructor measures the text to size the
 * texture, and the bitmap getter draws the text only when the texture is uploaded, keeping the
 * paint and the text until then.
 */
package com.cmcm.gl.engine.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Makes textures that show one line of text drawn with a paint.
 */
public class TextTextureFactory {

    /**
     * A texture sized to the text; the text is drawn into its bitmap at upload.
     */
    public static class TextTexture extends LazyBitmapTexture {
        private final int width;
        private final int height;

        TextTexture(final String text, final Paint paint, final Bitmap.Config config) {
            final Paint.FontMetrics metrics = paint.getFontMetrics();
            // Rounded up so no glyph pixel is cut; e.g. a measured width of 40.2 gives 41.
            width = (int) Math.ceil(paint.measureText(text));
            // ascent is negative, so descent - ascent is the full line height; e.g. -9.5 and 2.5
            // give 12.
            height = (int) Math.ceil(metrics.descent - metrics.ascent);
            setBitmapGetter(new BitmapGetter() {
                @Override
                public Bitmap getBitmap() {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, config);
                    // A baseline at -ascent puts the top of the ascent at y = 0.
                    new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
                    return bitmap;
                }
            });
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Null for empty text, which has no size. A null config means ARGB_8888.
     */
    public static TextTexture create(String text, Paint paint, Bitmap.Config config) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return new TextTexture(text, paint, config != null ? config : Bitmap.Config.ARGB_8888);
    }
}
