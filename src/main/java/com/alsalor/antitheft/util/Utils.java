/*
 * Static helpers shared by the alarm services. One static holds the single MediaPlayer used across
 * services. Another helper turns a tone index into an asset file descriptor. The saved delay
 * choice is turned into milliseconds. A check reports whether the device lacks a secure lock
 * screen, using a public API on newer releases and reflection on older ones.
 */
package com.alsalor.antitheft.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Utils {
    /**
     * Set by ServiceBase.startPlayer and set back to null in ServiceBase.onDestroy. Being static,
     * it is shared by every service in the process.
     */
    public static MediaPlayer PLAYER;

    public static AssetFileDescriptor getAssetFile(Context context, int indexSelect) throws IOException {
        int indexTone;
        // Any index from 0 up is used as given. A negative value reads the saved tone, which
        // defaults to 2 when unset.
        if (indexSelect >= 0) {
            indexTone = indexSelect;
        } else {
            indexTone = context.getSharedPreferences(Constant.PREF_RING_TONE, Context.MODE_PRIVATE)
                    .getInt(Constant.PREF_RING_TONE, 2);
        }
        AssetFileDescriptor descriptor;
        // Indices 0 to 4 each open their own asset. Any other index, such as a saved 7, falls back
        // to the same file as index 2. An IOException from openFd goes to the caller.
        switch (indexTone) {
            case 0:
                descriptor = context.getAssets().openFd("air_horn.mp3");
                break;
            case 1:
                descriptor = context.getAssets().openFd("car_alarm.mp3");
                break;
            case 2:
                descriptor = context.getAssets().openFd("fire_engine.mp3");
                break;
            case 3:
                descriptor = context.getAssets().openFd("horror_effects.mp3");
                break;
            case 4:
                descriptor = context.getAssets().openFd("nuclear_siren.mp3");
                break;
            default:
                descriptor = context.getAssets().openFd("fire_engine.mp3");
        }

        return descriptor;
    }

    public static int getTimeDelay(Context context) {
        // Reads the saved delay choice, which is 0 when unset.
        int timeSelected = context.getSharedPreferences(Constant.PREF_TIME_DELAY, Context.MODE_PRIVATE)
                .getInt(Constant.PREF_TIME_DELAY, 0);

        // Choice 1, 2 or 3 gives 5000, 10000 or 15000 ms. For example, a saved 2 returns 10000.
        // Any other value gives no delay.
        switch (timeSelected) {
            case 1:
                return 5000;
            case 2:
                return 10000;
            case 3:
                return 15000;
            default:
                return 0;
        }
    }

    public static boolean isLockScreenDisabled(Context context) {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // isDeviceSecure is true when a PIN, pattern or password is set or the SIM is locked.
            // The result is therefore true only when there is no secure lock.
            result = !keyguardMgr.isDeviceSecure();
        } else {
            // Before API 23 there is no public API for this, so
            // LockPatternUtils.isLockScreenDisabled() is invoked through reflection.
            String TAG = "TAG";
            try {
                Class<?> lockUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Object lockUtils = lockUtilsClass.getConstructor(Context.class).newInstance(context);

                Method method = lockUtilsClass.getMethod("isLockScreenDisabled");
                try {
                    // The returned object is converted through its string form. Anything other
                    // than "true", including null, becomes false.
                    result = Boolean.valueOf(String.valueOf(method.invoke(lockUtils)));
                } catch (InvocationTargetException ex) {
                    // A failure inside the invoked method is treated as no screen lock.
                    Log.w(TAG, "Expected exception with screen lock type equals 'None': " + ex);
                    result = true;
                }
            } catch (Exception e) {
                // Any other reflection failure returns false, so the lock counts as enabled and
                // ServiceBase will not wake the screen.
                Log.e(TAG, "Error detecting whether screen lock is disabled: " + e);
                e.printStackTrace();
                // Default case.
                result = false;
            }
        }
        return result;
    }
}
