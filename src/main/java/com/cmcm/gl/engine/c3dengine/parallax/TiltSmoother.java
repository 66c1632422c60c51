/*
 * Turns rotation-vector sensor readings into a smoothed 2D tilt offset. update measures the
 * rotation since the first reading and stores radius-scaled sines of two of its angles as a
 * target. On each call, getSmoothedOffset eases a second pair of values toward that target and
 * returns them divided by radius.
 */
package com.cmcm.gl.engine.c3dengine.parallax;

import android.hardware.SensorManager;

public class TiltSmoother
{
	private float radius;
	private float[] rotationMatrix = new float[9];
	private float[] referenceRotation = null;
	private float[] angleChange = new float[3];
	private float offsetX, offsetY;
	private float easing = 0.3f;
	private float smoothX, smoothY;

	public TiltSmoother()
	{
		setSensitivity(SENSITIVITY_DEFAULT);
	}

	private void setOffset(float x, float y)
	{
		offsetX = (float) (radius * Math.sin(x));
		offsetY = (float) (radius * Math.sin(y));
	}

	private static final int SENSITIVITY_DEFAULT = 10;

	void setSensitivity(int sensitivity)
	{
		// The default sensitivity of 10 gives 0.03 + 0.03 = 0.06.
		radius = 0.03f + (0.003f * sensitivity);
	}

	// The first rotation received is used as the reference orientation
	public void update(float[] rotationValues)
	{
		SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationValues);
		if(referenceRotation == null)
		{
			referenceRotation = rotationMatrix.clone();
		}
		else
		{
			SensorManager.getAngleChange(angleChange, rotationMatrix, referenceRotation);
			setOffset(angleChange[1], angleChange[2]);
		}
	}

	/**
	 * The same array is returned on every call, so callers see it change. It reads (0, 0) until
	 * the smoothed values first move.
	 */
	private final float offset[] = new float[2];

	// Eases towards the current tilt and returns it normalized by the radius
	public float[] getSmoothedOffset()
	{
		if(Math.abs(smoothX - offsetX) > 0.0001 || Math.abs(smoothY - offsetY) > 0.0001)
		{
			// Each call closes 30% of the remaining gap. For example, a target of 0.06 reached
			// from 0 gives smoothX 0.018, returned as 0.018 / 0.06 = 0.3.
			float dx = (offsetX - smoothX) * easing;
			float dy = (offsetY - smoothY) * easing;
			smoothX += dx;
			smoothY += dy;
			float nx = smoothX / radius;
			float ny = smoothY / radius;
			offset[0] = nx;
			offset[1] = ny;
		}
		return offset;
	}
}
