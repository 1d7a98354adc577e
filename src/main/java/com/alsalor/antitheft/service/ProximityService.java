/*
 * Raises the alarm when the proximity sensor reads near and then far while the screen is off, as
 * when the phone is taken out of a pocket. A reading within ±SENSOR_SENSITIVITY arms the detector.
 * Any later reading outside that range calls startPlayer.
 */
package com.alsalor.antitheft.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class ProximityService extends ServiceBase implements SensorEventListener {
    public static final String TAG = ProximityService.class.getName();
    /**
     * Readings from -4 to 4 inclusive count as near.
     */
    private static final int SENSOR_SENSITIVITY = 4;
    private SensorManager mSensorManager;
    private boolean isNear;

    @Override
    public void initComponent() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor proximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void unLockScreen() {
        stopPlayer();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // near
            if (event.values[0] >= -SENSOR_SENSITIVITY && event.values[0] <= SENSOR_SENSITIVITY) {
                // isNear is never reset. After arming, each far reading while the screen is off
                // calls startPlayer again. The PLAYER check in ServiceBase keeps a second alarm
                // from starting over one that is already playing.
                isNear = true;
            } else if (isNear && isScreenOff()){
                Log.i(TAG, "onSensorChanged: far");
                startPlayer();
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
