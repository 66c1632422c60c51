/*
 * Takes PhysicsScene from load through gravity changes to a resize, using inline JSON with circle,
 * polygon, star and above-body groups and in-memory bitmaps from an overridden loadBitmap that
 * counts its calls. Each onDrawChildStart is one physics step. Sprite positions come from the
 * BubbleSprite batch at child 0, and sizes and uvs from private fields through the reflective get
 * helper. The checks show bodies settling under gravity, following a later change even at rest,
 * and being scattered back inside a smaller size.
 */
package com.cmcm.gl.engine.c3dengine.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cmcm.gl.engine.c3dengine.math.GlMath;
import com.cmcm.gl.engine.c3dengine.particle.BubbleSprite;
import com.cmcm.gl.engine.c3dengine.particle.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhysicsSceneTest {

    /**
     * ball.png serves both a body group and the above-body group, and the star group names no
     * size.
     */
    static final String JSON = "{'unit': 100, 'gravityDamping': 0.5, 'bodys': ["
            + "{'shape': 'circle', 'count': 3, 'radius': '10dp', 'texture': 'ball.png'},"
            + "{'shape': 'polygon', 'count': 2, 'width': '40px', 'height': '20', 'texture': 'box.png'},"
            + "{'shape': 'star', 'count': 4, 'texture': 'star.png'}],"
            + "'aboveBodys': [{'shape': 'circle', 'count': 1, 'radius': '5', 'texture': 'ball.png'}]}";

    /**
     * loadBitmap calls; four groups over three distinct texture names give three loads.
     */
    private int loads;

    @Test
    public void loadsBodiesStepsUnderGravityAndScattersOnResize() throws Exception {
        GlMath.screenHeight = 1000;
        PhysicsScene scene = new PhysicsScene() {
            @Override
            public Bitmap loadBitmap(String texture) {
                loads++;
                // box.png is 40 wide and the others 20, so the box's uvs must differ from the
                // ball's.
                return Bitmap.createBitmap(texture.equals("box.png") ? 40 : 20, 20, Bitmap.Config.ARGB_8888);
            }
        };
        // Before a load there is no config: gravity does nothing.
        scene.setGravity(new float[] {0, 20});
        scene.load(JSON);
        BubbleSprite batch = (BubbleSprite) scene.getChildAt(0);
        assertEquals(3, loads);
        // Six sprites in the batch; the scale checks below put circles at index 0 and boxes at
        // index 3.
        assertEquals(6, (int) get(BubbleSprite.class, batch, "spriteCount"));

        scene.setSize(700, 700);
        scene.setGravity(new float[] {0, 20});
        // 400 steps under gravity (0, 20) in 700 by 700 bring the first five sprites below -300,
        // while sprite 5 ends above 340.
        for (int i = 0; i < 400; i++) {
            scene.onDrawChildStart();
        }
        float[] rested = ys(batch);
        for (int i = 0; i < 5; i++) {
            assertTrue(rested[i] < -300);
        }
        assertTrue(rested[5] > 340);
        // A circle's scale is its diameter, 2 × dpToPx(10) for the '10dp' radius, while '40px'
        // keeps the box at 40.
        assertEquals(2 * GlMath.dpToPx(10), (float) get(Sprite.class, batch.getSprite(0), "scaleX"), 0);
        assertEquals(40, (float) get(Sprite.class, batch.getSprite(3), "scaleX"), 0);
        float[] ball = get(Sprite.class, batch.getSprite(0), "uvs");
        assertArrayEquals(ball, get(Sprite.class, batch.getSprite(1), "uvs"), 0);
        assertFalse(Arrays.equals(ball, get(Sprite.class, batch.getSprite(3), "uvs")));
        assertTrue(ball[0] > 0 && ball[0] < 0.1f);

        // Bodies at rest must still follow a gravity change.
        scene.setGravity(new float[] {0, -20});
        // Thirty steps under the reversed gravity must lift every resting body by more than 1.
        for (int i = 0; i < 30; i++) {
            scene.onDrawChildStart();
        }
        for (int i = 0; i < 5; i++) {
            assertTrue(batch.getSprite(i).getY() > rested[i] + 1);
        }

        scene.setSize(100, 60);
        scene.onDrawChildStart();
        // Scattered centres lie inside 100x60; the step after may push a body that overlaps a wall
        // out by up to its half size (20 px for the boxes).
        for (int i = 0; i < 5; i++) {
            // 70 is half of 100 plus 20, and 50 is half of 60 plus 20.
            assertTrue(Math.abs(batch.getSprite(i).getX()) <= 70 && Math.abs(batch.getSprite(i).getY()) <= 50);
        }
        scene.destroy();
    }

    /**
     * Y positions of the batch's six sprites in index order.
     */
    static float[] ys(BubbleSprite batch) {
        float[] ys = new float[6];
        for (int i = 0; i < 6; i++) {
            ys[i] = batch.getSprite(i).getY();
        }
        return ys;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
