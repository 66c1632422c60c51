package com.device.sensor.api;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Stand-in for the device sensor library, over Android's SensorManager: hands the values of a
 * sensor to its registered listeners.
 */
public class ShaderCallbacks {

    /**
     * Gets the values of the sensor of type sensorType (a Sensor.TYPE_* value, e.g. 9 gravity).
     */
    public abstract static class FloatListener {
        public int sensorType;

        public abstract void onFloatsChanged(float[] floatValues);
    }

    private final SensorManager sensorManager;

    public ShaderCallbacks(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Does nothing on a device without that sensor.
     */
    public void register(final FloatListener listener) {
        Sensor sensor = sensorManager.getDefaultSensor(listener.sensorType);
        if (sensor == null) {
            return;
        }
        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                listener.onFloatsChanged(event.values);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
}
