/*
 * On each draw, packs the corners, colours and texture coordinates of every visible sprite into
 * direct buffers and sends them to Node.drawBuffers as one batch. The buffers and the index list
 * are sized for all sprites up front. Visible sprites are written one after another, so the first
 * drawn * 6 indices always refer to the vertices just written. onDrawStart runs first, which lets
 * a subclass update sprites for the frame.
 */
package com.cmcm.gl.engine.c3dengine.particle;

import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.shader.base.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A batch of spriteCount sprites drawn in one call with the node's texture. Only visible sprites
 * are drawn.
 */
public class BubbleSprite extends Node {

    protected final int spriteCount;
    private final boolean alphaEnabled;
    private final Sprite[] sprites;
    private final FloatBuffer points;
    private final FloatBuffer uvs;
    private final FloatBuffer colors;
    private final ShortBuffer indices;

    /**
     * Without alphaEnabled the sprites' alpha is ignored and they draw opaque.
     */
    public BubbleSprite(int count, boolean alphaEnabled) {
        spriteCount = count;
        this.alphaEnabled = alphaEnabled;
        sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = new Sprite();
        }
        points = newBuffer(count * 12);
        uvs = newBuffer(count * 8);
        colors = newBuffer(count * 16);
        // Two bytes per short and six indices per sprite. GL reads the indices as unsigned shorts,
        // so vertex numbers reach at most 65535, which covers 16384 sprites.
        indices = ByteBuffer.allocateDirect(count * 12).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int i = 0; i < count; i++) {
            // Sprite i uses vertices 4i to 4i + 3. Sprite 2 gets indices 8, 9, 10, 10, 9, 11, the
            // same two-triangle pattern as ImageNode.
            short first = (short) (i * 4);
            indices.put(new short[] {first, (short) (first + 1), (short) (first + 2), (short) (first + 2),
                    (short) (first + 1), (short) (first + 3)});
        }
    }

    public Sprite getSprite(int index) {
        return sprites[index];
    }

    /**
     * Called at the start of every draw, before the sprites are read.
     */
    public void onDrawStart() {
    }

    /**
     * Hides every sprite.
     */
    public void clear() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].setVisible(false);
        }
    }

    @Override
    protected void drawVertices(Shader shader) {
        onDrawStart();
        int drawn = 0;
        points.position(0);
        uvs.position(0);
        colors.position(0);
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            if (!sprite.visible) {
                continue;
            }
            // The corner offsets turn counter-clockwise about the sprite centre. At 90 degrees
            // with scaleX 2 and scaleY 1, corner 0 at offset (1, -0.5) moves to (0.5, 1).
            float cos = (float) Math.cos(Math.toRadians(sprite.rotation));
            float sin = (float) Math.sin(Math.toRadians(sprite.rotation));
            // Without alphaEnabled, only the sprite's own alpha is replaced by 255; putColor still
            // applies the node's alpha and GlState's alpha.
            float a = alphaEnabled ? sprite.alpha : 255.0f;
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 and 2 are on the right, 2 and 3 at the top.
                float cx = (corner % 2 == 0 ? 0.5f : -0.5f) * sprite.scaleX;
                float cy = (corner < 2 ? -0.5f : 0.5f) * sprite.scaleY;
                points.put(sprite.x + cx * cos - cy * sin).put(sprite.y + cx * sin + cy * cos).put(sprite.z);
                putColor(colors, sprite.red, sprite.green, sprite.blue, a);
            }
            // Eight floats in corner order, matching the four points just written.
            uvs.put(sprite.uvs);
            drawn++;
        }
        // Makes no GL call when every sprite is hidden.
        if (drawn > 0) {
            drawBuffers(shader, points, uvs, colors, drawn * 4, indices, drawn * 6);
        }
    }
}
