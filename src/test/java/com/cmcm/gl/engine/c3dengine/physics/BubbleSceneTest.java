/*
 * Drives BubbleScene with inline single-quoted JSON configs and in-memory 20 by 20 bitmaps from an
 * overridden loadBitmap, stepping physics through onDrawChildStart. Results are read from the
 * BubbleSprite batch at child 0: positions through getters, and private Sprite fields such as
 * scaleX and uvs by reflection.
 */
package com.cmcm.gl.engine.c3dengine.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cmcm.gl.engine.c3dengine.math.GlMath;
import com.cmcm.gl.engine.c3dengine.particle.BubbleSprite;
import com.cmcm.gl.engine.c3dengine.particle.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BubbleSceneTest {

    @Test
    public void copiesBodiesIntoTheirSpritesAndKeepsThemInsideTheBounds() throws Exception {
        GlMath.screenHeight = 1000;
        BubbleScene scene = new BubbleScene() {
            @Override
            public Bitmap loadBitmap(String path) {
                return Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            }
        };
        // Two 30 by 10 boxes; the scale checks show that '30' and '10px' both come out as the same
        // pixel sizes.
        scene.load("{'unit': 100, 'gravityDamping': 1, 'bodys': [{'shape': 'polygon', 'count': 2,"
                + " 'width': '30', 'height': '10px', 'texture': 'box.png'}]}");
        BubbleSprite batch = (BubbleSprite) scene.getChildAt(0);
        scene.setBounds(700, 700);
        // After 300 steps under gravity (-5, 10) in 700 by 700 bounds, both sprite coordinates end
        // with signs opposite to the gravity components, x above 250 and y below -300, near a
        // corner 350 from the centre.
        scene.setGravity(-5, 10);
        for (int i = 0; i < 300; i++) {
            scene.onDrawChildStart();
        }

        for (int i = 0; i < 2; i++) {
            Sprite sprite = batch.getSprite(i);
            assertTrue(sprite.getY() < -300 && sprite.getX() > 250);
            assertEquals(30, (float) get(sprite, "scaleX"), 0);
            assertEquals(10, (float) get(sprite, "scaleY"), 0);
        }
        // Both boxes use box.png, so they share uvs, and the first uv pair lies just inside the
        // top-left, between 0 and 0.1.
        float[] uvs = get(batch.getSprite(0), "uvs");
        assertArrayEquals(uvs, get(batch.getSprite(1), "uvs"), 0);
        assertTrue(uvs[0] > 0 && uvs[0] < 0.1f && uvs[1] > 0 && uvs[1] < 0.1f);
        scene.destroy();
    }

    @Test
    public void boundsSetBeforeTheFirstFrameHoldEveryBodyAndGravityBeforeLoadDoesNothing() {
        GlMath.screenHeight = 1000;
        BubbleScene scene = new BubbleScene() {
            @Override
            public Bitmap loadBitmap(String path) {
                return Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            }
        };
        // Called before load, while the scene has no config yet.
        scene.setGravity(-5, 10);
        scene.load("{'unit': 100, 'gravityDamping': 1, 'bodys': [{'shape': 'circle', 'count': 10,"
                + " 'radius': '5', 'texture': 'ball.png'}]}");
        BubbleSprite batch = (BubbleSprite) scene.getChildAt(0);
        // Bounds arrive before any frame, and after one step each circle stays within the half
        // sizes 100 and 50 plus 25.
        scene.setBounds(200, 100);
        scene.onDrawChildStart();
        for (int i = 0; i < 10; i++) {
            Sprite sprite = batch.getSprite(i);
            assertTrue(Math.abs(sprite.getX()) <= 125 && Math.abs(sprite.getY()) <= 75);
        }
        scene.destroy();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Sprite sprite, String name) throws Exception {
        Field field = Sprite.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(sprite);
    }
}
