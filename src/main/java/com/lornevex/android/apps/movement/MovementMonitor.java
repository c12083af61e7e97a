package com.lornevex.android.apps.movement;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.group.model.ClientHub;
import app.group.model.ClientSession;

/**
 * Watches the accelerometer while it runs: a fixed position (SYNC) of a handset that lies still
 * becomes STATIONARY, and SYNC again once the handset moves.
 */
public class MovementMonitor implements SensorEventListener {

    /** How far, in m/s², the acceleration may stray from gravity in a still handset. */
    static final float STILL_LIMIT = 0.5f;

    public void start() {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensors().registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        sensors().unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        boolean still = Math.abs(Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) - SensorManager.GRAVITY_EARTH) < STILL_LIMIT;
        ClientSession session = ClientHub.getCurrentSession();
        if (still && session.getLocationState() == Constants.LocationState.SYNC) {
            session.setLocationState(Constants.LocationState.STATIONARY);
        } else if (!still && session.getLocationState() == Constants.LocationState.STATIONARY) {
            session.setLocationState(Constants.LocationState.SYNC);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static SensorManager sensors() {
        return (SensorManager) LifeRingApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
    }
}
