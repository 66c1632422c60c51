/*
 * Every helper changes the passed array in place. rotate applies the x, y and z rotations in turn
 * through the caller's temp array, while multiply reuses one static scratch array on every call.
 * The 3x3 conversions map the x, y and w rows and columns of the 4x4 matrix, so a 2D affine or
 * perspective matrix carries over while its z terms are lost.
 */
package com.cmcm.gl.engine.math;

import android.graphics.Matrix;

/**
 * Helpers on column-major 4x4 float matrices, as android.opengl.Matrix uses them, and their
 * conversion to and from the 3x3 android.graphics.Matrix (z is dropped).
 */
public class MatrixUtils {
    private static final float[] scratch = new float[16];

    public static void translate(float[] m, float x, float y, float z) {
        android.opengl.Matrix.translateM(m, 0, x, y, z);
    }

    public static void scale(float[] m, float x, float y, float z) {
        android.opengl.Matrix.scaleM(m, 0, x, y, z);
    }

    /**
     * Rotates m by rotation's degrees about x, then y, then z. temp needs 32 floats.
     */
    public static void rotate(float[] m, float[] temp, Point2f rotation) {
        rotateAxis(m, temp, rotation.x, 1f, 0f, 0f);
        rotateAxis(m, temp, rotation.y, 0f, 1f, 0f);
        rotateAxis(m, temp, rotation.z, 0f, 0f, 1f);
    }

    private static void rotateAxis(float[] m, float[] temp, float degrees, float x, float y, float z) {
        // A zero angle is skipped, which saves two matrix operations.
        if (degrees != 0f) {
            android.opengl.Matrix.setRotateM(temp, 0, degrees, x, y, z);
            // The rotation is multiplied on the right of m, and the product goes to temp[16..31]
            // because multiplyMM must not write over one of its inputs.
            android.opengl.Matrix.multiplyMM(temp, 16, m, 0, temp, 0);
            System.arraycopy(temp, 16, m, 0, 16);
        }
    }

    /**
     * m = m * other.
     */
    public static void multiply(float[] m, float[] other) {
        android.opengl.Matrix.multiplyMM(scratch, 0, m, 0, other, 0);
        System.arraycopy(scratch, 0, m, 0, 16);
    }

    public static void toMatrix(float[] m, Matrix out) {
        out.setValues(new float[]{m[0], m[4], m[12], m[1], m[5], m[13], m[3], m[7], m[15]});
    }

    public static float[] toArray(Matrix matrix, float[] out) {
        float[] v = new float[9];
        matrix.getValues(v);
        // Identity first, so the z row and column come out as in the identity matrix.
        android.opengl.Matrix.setIdentityM(out, 0);
        out[0] = v[0];
        // For example, a 3x3 translation of (10, 20) lands in out[12] and out[13].
        out[4] = v[1];
        out[12] = v[2];
        out[1] = v[3];
        out[5] = v[4];
        out[13] = v[5];
        out[3] = v[6];
        out[7] = v[7];
        out[15] = v[8];
        return out;
    }
}
