package com.alsalor.antitheft.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Watches battery broadcasts and starts the alarm when the charger is unplugged while the screen
 * is off.
 */
public class ChargeService extends ServiceBase {
    public static final String TAG = ChargeService.class.getName();
    /**
     * Starts true so the first broadcast is evaluated. Until the screen first goes off it follows
     * the plug state. After that, once it turns false it is never re-evaluated, so an unplug is
     * acted on at most once.
     */
    private boolean isChargeConnect = true;

    @Override
    public void initComponent() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiverCharge, ifilter);
    }

    private BroadcastReceiver receiverCharge = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which counts as connected below, so such a broadcast
            // never triggers the alarm.
            int plugState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (isChargeConnect || !isScreenOff()) {
                isChargeConnect = (plugState == BatteryManager.BATTERY_PLUGGED_AC)
                        || (plugState == BatteryManager.BATTERY_PLUGGED_USB)
                        || (plugState == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                        || (plugState == -1);
                if (!isChargeConnect && isScreenOff()) {
                    startPlayer();
                }
            }
            Log.i(TAG, "onReceive: isChargeConnect - " + isChargeConnect);
        }
    };

    @Override
    public void unLockScreen() {
        // Unlocking stops the service only after an unplug was seen.
        if (!isChargeConnect) {
            stopPlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiverCharge);
    }
}
