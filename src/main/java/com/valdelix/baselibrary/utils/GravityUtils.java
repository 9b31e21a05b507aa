package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdelix.baselibrary.widgets.RockerView;

/**
 * Gravity control: tilting the phone moves a stick.
 * Landscape with the phone's top to the left: tilting the right edge down (sensor y > 0) pushes
 * X right, tilting the top edge away (sensor x < 0) pushes Y up.
 */
public class GravityUtils implements SensorEventListener {

    // The tilt, in m/s^2 along an axis, that gives full deflection (about 30 degrees).
    private static final float FULL_TILT = 5f;

    private final SensorManager sensorManager;
    private RockerView rocker;

    public GravityUtils(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Returns false when the phone has no accelerometer; else the tilt drives the stick. */
    public boolean startGravityControl(RockerView rocker) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            return false;
        }
        this.rocker = rocker;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        return true;
    }

    /** Stops the tilt control and puts the stick back in the middle. */
    public void closeGravityControl() {
        sensorManager.unregisterListener(this);
        if (rocker != null) {
            rocker.setXV(rocker.getMaxX() / 2);
            rocker.setYV(rocker.getMaxY() / 2);
            rocker.Refresh();
            rocker = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (rocker == null) {
            return;
        }
        rocker.setXV(toValue(event.values[1], rocker.getMaxX()));
        rocker.setYV(toValue(-event.values[0], rocker.getMaxY()));
        rocker.Refresh();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Maps a tilt around the middle of 0..max, clamped. */
    private static int toValue(float tilt, int max) {
        int mid = max / 2;
        int v = Math.round(mid + tilt / FULL_TILT * mid);
        return Math.max(0, Math.min(max, v));
    }
}
