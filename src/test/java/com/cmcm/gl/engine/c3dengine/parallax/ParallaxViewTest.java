/*
 * Loads a three-layer parallax view from JSON and feeds it tilt readings. Bitmaps load lazily,
 * when prepare uploads each LazyBitmapTexture. Each prepare moves the layers toward the smoothed
 * tilt, the back layer most and the front layer not at all.
 */
package com.cmcm.gl.engine.c3dengine.parallax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.c3dengine.render.RenderContext;
import com.cmcm.gl.engine.texture.LazyBitmapTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParallaxViewTest {

    /**
     * Paths passed to loadBitmap, in load order.
     */
    private final List<String> loaded = new ArrayList<String>();

    @Test
    public void loadsLazyLayersAndShiftsTheBackOnesMoreBySmoothedTilt() {
        ParallaxView view = new ParallaxView() {
            @Override
            public Bitmap loadBitmap(String path) {
                loaded.add(path);
                return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            }
        };
        view.load("{'strength': 1, 'offset': '10px', 'images': ["
                + "{'texture': 'back.png', 'width': '100', 'height': '50px'},"
                + "{'texture': 'mid.png', 'width': '80', 'height': '40', 'offset': '30'},"
                + "{'texture': 'front.png', 'width': '60', 'height': '30'}]}");
        RenderContext context = texture -> {
            if (texture != null) {
                ((LazyBitmapTexture) texture).upload();
            }
        };
        assertEquals(3, view.numChildren());
        // '50px' is read as 50.
        assertEquals(50, ((ImageNode) view.getChildAt(0)).height(), 0);
        // Nothing loads before prepare.
        assertTrue(loaded.isEmpty());

        // Splits a tilt of length sin(0.1) evenly between x and y.
        float half = (float) Math.sin(0.1) / (float) Math.sqrt(2);
        view.updateTilt(new float[] {0, 0, 0});
        view.updateTilt(new float[] {half, half, 0});
        view.prepare(context);
        assertEquals(List.of("back.png", "mid.png", "front.png"), loaded);
        float backX = view.getChildAt(0).position().x;
        float backY = view.getChildAt(0).position().y;
        assertTrue(Math.abs(backX) > 0.1f && Math.abs(backY) > 0.1f);
        // The middle layer, with its own offset of 30, is expected to shift by 30/20 of the back
        // layer's x.
        assertEquals(backX * 30 / 20, view.getChildAt(1).position().x, 1e-4);
        assertEquals(0, view.getChildAt(2).position().x, 0);

        view.prepare(context);
        // Preparing again with the same tilt moves the back layer further, to 0.51/0.3 of its
        // first shift, as the smoothing catches up.
        assertEquals(backX * 0.51f / 0.3f, view.getChildAt(0).position().x, 1e-4);
    }
}
