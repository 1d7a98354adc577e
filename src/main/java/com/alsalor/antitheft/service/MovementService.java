/*
 * Raises the alarm when the phone is moved while the screen is off, using the accelerometer
 * registered in initComponent. The first sample accepted after the screen goes off becomes the
 * resting baseline. A later sample that differs from it by more than 1 on any axis calls
 * startPlayer once. Unlocking the phone goes through unLockScreen to stopPlayer, which ends the
 * service.
 */
package com.alsalor.antitheft.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class MovementService extends ServiceBase implements SensorEventListener {
    public static final String TAG = MovementService.class.getName();
    private SensorManager mSensorManager;
    private float baselineX;
    private float baselineY;
    private float baselineZ;
    private boolean isLoaded;
    private boolean isChange;
    private long lastTime;

    @Override
    public void initComponent() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void unLockScreen() {
        stopPlayer();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER && isScreenOff()) {
            // Samples are handled at most once every 500 ms. lastTime starts at 0, so the first
            // sample while the screen is off always passes.
            if ((System.currentTimeMillis() - lastTime) > 500) {
                lastTime = System.currentTimeMillis();

                // The baseline is set once per service instance and is never refreshed.
                if (!isLoaded) {
                    isLoaded = true;
                    baselineX = sensorEvent.values[0];
                    baselineY = sensorEvent.values[1];
                    baselineZ = sensorEvent.values[2];
                } else {
                    // isChange is never cleared, so startPlayer runs at most once for the life of
                    // this service.
                    if (!isChange) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];

                        // Example: with baselineZ at 9.8, a z of 11.0 differs by 1.2 and triggers
                        // the alarm, while a z of 10.5 differs by only 0.7 and does not.
                        if (Math.abs(x - baselineX) > 1 || Math.abs(y - baselineY) > 1 || Math.abs(z - baselineZ) > 1) {
                            Log.i(TAG, "onSensorChanged: Sensor Change");
                            isChange = true;
                            startPlayer();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSensorManager.unregisterListener(this);
    }
}
