/*
 * Listens to the accelerometer between resumeSensorReading and pauseSensorReading. From the sign
 * of gravity along the phone's long axis, it requests portrait or reverse portrait from the
 * activity. The last requested orientation is remembered, so a request goes out only when the side
 * flips. The owning screen must call pauseSensorReading before it goes away, because the sensor
 * manager keeps the listener registered until then.
 */
package com.ixvetro.dropometer.processing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the screen with the phone: while reading, the accelerometer decides whether the activity
 * stands upright or upside down (the phone may hang upside down on its stand). Screens pause the
 * reading while a dialog is open, so a turn does not recreate the activity under it. A device
 * without an accelerometer keeps its orientation.
 */
public class RotationManager implements SensorEventListener {
    private final Activity activity;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public RotationManager(Activity activity) {
        this.activity = activity;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service or accelerometer leaves accelerometer null, and
        // resumeSensorReading then registers nothing.
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void resumeSensorReading() {
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void pauseSensorReading() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[1] is the acceleration along the device's y axis in m/s². It reads about +9.8
        // with the phone upright and about −9.8 upside down.
        float y = event.values[1];
        // Gravity along the long side, clearly up or down: upright or upside down.
        if (Math.abs(y) < SensorManager.GRAVITY_EARTH / 2) {
            // Half of GRAVITY_EARTH is about 4.9 m/s², so a phone lying flat or tilted more than
            // 60° from vertical keeps its current orientation.
            return;
        }
        int wanted = y > 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        // orientation starts as UNSPECIFIED, so the first clear reading always issues a request;
        // after that, a request is issued only when the side flips.
        if (wanted != orientation) {
            orientation = wanted;
            activity.setRequestedOrientation(wanted);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
