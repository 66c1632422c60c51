/*
 * Keeps one static draw state that node drawing changes through translate, multiply and color, and
 * brackets with push and pop. A frame calls reset, then loadCamera, so later transforms multiply
 * onto the projection. All members are static with no synchronization, so the state belongs to one
 * thread.
 */
package com.cmcm.gl.engine.state;

import com.cmcm.gl.engine.c3dengine.math.GlMath;
import com.cmcm.gl.engine.color.GlColor;
import com.cmcm.gl.engine.math.MatrixUtils;

import java.util.ArrayList;

/**
 * The render thread's current draw state: the model matrix (column-major, y up, the camera
 * included, so it is what shaders take as their MVP matrix), the alpha (0..255) and the colour,
 * with a stack to save and restore them around a subtree.
 */
public class GlState {
    public static final float[] modelMatrix = new float[16];
    public static float alpha;
    public static GlColor color;
    /**
     * Saved slots of 17 floats each: the 16 matrix values, then the alpha. Slots are reused across
     * frames and the list only grows.
     */
    private static final ArrayList<float[]> stack = new ArrayList<float[]>();
    private static final ArrayList<GlColor> colorStack = new ArrayList<GlColor>();
    /**
     * Number of slots in use; push writes slot depth and pop reads slot depth - 1.
     */
    private static int depth;

    static {
        reset();
    }

    /**
     * Identity matrix, full alpha, no colour and an empty stack; each frame starts here.
     */
    public static void reset() {
        android.opengl.Matrix.setIdentityM(modelMatrix, 0);
        alpha = 255f;
        color = null;
        depth = 0;
    }

    /**
     * Loads the camera of a width by height target: a perspective view from GlMath.cameraDistance
     * in which z = 0 shows one unit as one pixel, origin at the top left, y up. An empty target
     * has no camera.
     */
    public static void loadCamera(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        // Half extents at the near plane, by similar triangles: a half width of width/2 at the
        // camera distance becomes width/2 * near / distance, e.g. 500 * near / distance for width
        // 1000.
        float halfWidth = width / 2f * GlMath.nearPlane / GlMath.cameraDistance;
        float halfHeight = height / 2f * GlMath.nearPlane / GlMath.cameraDistance;
        android.opengl.Matrix.frustumM(modelMatrix, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, GlMath.nearPlane, GlMath.farPlane);
        // Moves the origin to the target's top left at z = 0: left by half the width, up by half
        // the height, and away by the camera distance.
        translate(-width / 2f, height / 2f, -GlMath.cameraDistance);
    }

    public static void push() {
        // A new slot is allocated only when the stack is deeper than it has ever been.
        if (depth == stack.size()) {
            stack.add(new float[17]);
            colorStack.add(null);
        }
        float[] saved = stack.get(depth);
        System.arraycopy(modelMatrix, 0, saved, 0, 16);
        saved[16] = alpha;
        colorStack.set(depth, color);
        depth++;
    }

    public static void pop() {
        depth--;
        float[] saved = stack.get(depth);
        System.arraycopy(saved, 0, modelMatrix, 0, 16);
        alpha = saved[16];
        color = colorStack.get(depth);
    }

    public static void translate(float x, float y, float z) {
        MatrixUtils.translate(modelMatrix, x, y, z);
    }

    public static void multiply(float[] matrix) {
        MatrixUtils.multiply(modelMatrix, matrix);
    }

    public static void color(float alpha, GlColor color) {
        GlState.alpha = alpha;
        GlState.color = color;
    }

    /**
     * Loads a saved matrix and alpha, as a recorded draw op carries them.
     */
    public static void setMatrix(float[] matrix, float alpha) {
        System.arraycopy(matrix, 0, modelMatrix, 0, 16);
        GlState.alpha = alpha;
    }
}
