/*
 * Base for the detector services. onCreate registers a receiver for screen-off and unlock events,
 * then lets the subclass register its own trigger in initComponent. Subclasses call startPlayer
 * when they detect a theft. That call queues a delayed run that sounds the looping alarm at full
 * volume, starts vibrating, and may wake the screen. An unlock is routed to the subclass through
 * unLockScreen, which usually calls stopPlayer to stop the service. onDestroy then releases
 * everything the alarm acquired.
 */
package com.alsalor.antitheft.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import com.alsalor.antitheft.util.Constant;
import com.alsalor.antitheft.util.Utils;

import static com.alsalor.antitheft.util.Utils.PLAYER;
import static com.alsalor.antitheft.util.Utils.getAssetFile;

public abstract class ServiceBase extends Service {

    /**
     * Only ACTION_SCREEN_OFF changes this flag, so once it is true it stays true for the life of
     * the service.
     */
    private boolean isScreenOff;
    private Handler handler;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, intentFilter);
        // Called after the screen receiver is registered, so subclasses can rely on isScreenOff
        // being tracked from the start.
        initComponent();
    }

    public abstract void initComponent();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    isScreenOff = true;
                    break;
                case Intent.ACTION_USER_PRESENT:
                    unLockScreen();
                    break;
            }
        }
    };

    /**
     * function will be call when phone is unlocked
     */
    public abstract void unLockScreen();

    public boolean isScreenOff() {
        return isScreenOff;
    }

    public void stopPlayer() {
        // Clears every entry in the active-mode preference file. stopSelf then leads to onDestroy,
        // and the broadcast tells any listener that the service has turned off.
        getSharedPreferences(Constant.PREF_MODE_ACTIVE, MODE_PRIVATE).edit().clear().apply();
        stopSelf();
        sendBroadcast(new Intent("turnOffService"));
    }

    public void startPlayer() {
        // Start is deferred by the saved delay of 0 to 15000 ms. One handler is kept for every
        // start so onDestroy can cancel all pending starts.
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // PLAYER is static and shared with the other services in the process, so a
                    // second trigger does not start a second alarm over one that is already
                    // playing.
                    if (PLAYER == null || !PLAYER.isPlaying()) {
                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // Forces the music stream to its maximum volume. Flags 0 means no volume
                        // UI is shown.
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                        // Passing -1 selects the tone saved in preferences.
                        AssetFileDescriptor descriptor = getAssetFile(ServiceBase.this, -1);

                        PLAYER = new MediaPlayer();
                        PLAYER.setLooping(true);
                        PLAYER.setDataSource(descriptor.getFileDescriptor(),
                                descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        PLAYER.prepare();
                        PLAYER.start();

                        // Vibrate the mobile phone
                        long[] pattern = {0, 1000, 0};
                        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // Pattern {0, 1000, 0} with repeat index 0 loops a 1000 ms buzz with no
                        // pause between buzzes. The result is continuous vibration until onDestroy
                        // cancels it.
                        vibrator.vibrate(pattern, 0);

                        // The screen is woken only when the device has no secure lock, as reported
                        // by Utils.
                        if (!Utils.isLockScreenDisabled(getBaseContext())) {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            wakeLock = pm.newWakeLock(
                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                    "SCREEN ON");
                            // Acquired without a timeout. It is held until onDestroy releases it.
                            wakeLock.acquire();
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged and swallowed. Steps that already ran, such as
                    // playback, stay active.
                    e.printStackTrace();
                }
            }
        }, Utils.getTimeDelay(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because PLAYER is shared, destroying any one service stops the alarm even if another
        // service started it.
        if (PLAYER != null) {
            PLAYER.stop();
            PLAYER.release();
            PLAYER = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (handler != null) {
            // A null token removes every pending delayed start, so an alarm still waiting out its
            // delay never plays.
            handler.removeCallbacksAndMessages(null);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        unregisterReceiver(receiver);
    }
}
