/*
 * Drives the three alarm services inside Robolectric with faked screen-off, unlock, charger and
 * sensor events. It checks when an alarm tone starts, which asset it plays and that unlocking
 * stops it. Each helper sends one event and then advances the main looper, so handlers and delayed
 * work run before the next assertion. All tests share the static Utils.PLAYER, which setUp clears,
 * and a null player is how a test proves that nothing sounded. Services are only built and
 * created, except in the last test, which replays the home screen's own start intent.
 */
package com.alsalor.antitheft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.alsalor.antitheft.service.ChargeService;
import com.alsalor.antitheft.service.MovementService;
import com.alsalor.antitheft.service.ProximityService;
import com.alsalor.antitheft.service.ServiceBase;
import com.alsalor.antitheft.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmServicesTest {

    private Application app;
    private SensorManager sensors;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // PLAYER is static and outlives a test, so it is cleared here. A player left over from an
        // earlier test would otherwise break the assertNull checks.
        Utils.PLAYER = null;
        // Registers media info for every tone asset, so the shadow player can load whichever one
        // the service picks.
        TestSupport.registerTones(app);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager has no sensors until they are added, and getDefaultSensor in
        // sense relies on these two.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling for zero time runs everything already queued on the main looper, which is where
        // the broadcast is delivered.
        idle(Duration.ZERO);
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void sense(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
        // The extra second lets work posted after the reading run, and assertions made right after
        // a reading depend on it.
        idle(Duration.ofSeconds(1));
    }

    private void charger(int plugged) {
        TestSupport.setCharger(app, plugged);
        idle(Duration.ZERO);
    }

    private void assertPlays(String asset) throws Exception {
        // Playing and looping together mean the alarm keeps sounding until it is stopped. The data
        // source names the asset by its offset; see TestSupport.tone.
        assertTrue(Utils.PLAYER.isPlaying());
        assertTrue(Utils.PLAYER.isLooping());
        assertEquals(TestSupport.tone(app, asset), shadowOf(Utils.PLAYER).getDataSource());
    }

    @Test
    public void chargerUnpluggedWithTheScreenOffSoundsUntilUnlock() throws Exception {
        // Storing "1" marks charge mode as on, so the test can see unlock clear it to an empty
        // string.
        app.getSharedPreferences("pref_mode_active", Context.MODE_PRIVATE).edit().putString("pref_mode_active", "1").commit();
        ServiceBase service = Robolectric.buildService(ChargeService.class).create().get();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // Plugged 0 means no charger, and with the screen off this is the trigger. With no stored
        // tone the alarm is expected to use fire_engine.mp3.
        charger(0);
        assertPlays("fire_engine.mp3");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm is expected to raise the music stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern is no wait, then 1000 ms of vibration, then no pause. Repeat index 0 loops
        // it from the start until it is cancelled.
        assertArrayEquals(new long[]{0, 1000, 0}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());

        // Unlocking must stop the service and empty the stored modes. It must also send
        // turnOffService as the last broadcast, which the home screen uses to show every mode off.
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", app.getSharedPreferences("pref_mode_active", Context.MODE_PRIVATE).getString("pref_mode_active", ""));
        assertEquals("turnOffService", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void chargerStaysQuietWithTheScreenOnOrWhilePlugged() {
        // No screen-off event is sent, so the screen counts as on and unplugging must stay quiet.
        Robolectric.buildService(ChargeService.class).create();
        charger(0);
        assertNull(Utils.PLAYER);

        // In the second case the screen is off, but the charger reports AC, which is not an
        // unplug.
        Robolectric.buildService(ChargeService.class).create();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        charger(BatteryManager.BATTERY_PLUGGED_AC);
        assertNull(Utils.PLAYER);
    }

    @Test
    public void chargerUnpluggedAndRepluggedBeforeScreenOffStillGuards() throws Exception {
        // An unplug while the screen is on must not disarm the guard. The alarm still fires after
        // replug, screen off and a second unplug.
        Robolectric.buildService(ChargeService.class).create();
        charger(0);
        charger(BatteryManager.BATTERY_PLUGGED_USB);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        charger(0);
        assertPlays("fire_engine.mp3");
    }

    @Test
    public void movementMoreThanOneOffTheFirstReadingSounds() throws Exception {
        Robolectric.buildService(MovementService.class).create();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // The service reads the wall clock and takes one sample per 500 ms.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        Thread.sleep(510);
        // Each axis differs from the first reading by 0.9, under the limit of one, so nothing
        // sounds.
        sense(Sensor.TYPE_ACCELEROMETER, 0.9f, -0.9f, 10.7f);
        assertNull(Utils.PLAYER);
        Thread.sleep(510);
        // The check compares against the first reading, not the previous one. Here y is 1.5 away
        // from the first reading's 0, so the alarm sounds.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 1.5f, 9.8f);
        assertPlays("fire_engine.mp3");
    }

    @Test
    public void bagSoundsWhenProximityGoesFromNearToFar() throws Exception {
        Robolectric.buildService(ProximityService.class).create();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // A far reading with no near reading before it is not a trigger. The bag must first see
        // near (0) and then far.
        sense(Sensor.TYPE_PROXIMITY, 5f);
        assertNull(Utils.PLAYER);
        sense(Sensor.TYPE_PROXIMITY, 0f);
        sense(Sensor.TYPE_PROXIMITY, 5f);
        assertPlays("fire_engine.mp3");
    }

    @Test
    public void storedDelayHoldsTheStoredToneBack() throws Exception {
        // Delay index 1 is expected to hold the alarm back 5 s: quiet at 4.9 s, sounding at 5.0 s.
        // Ring tone index 0 picks TONES[0], air_horn.mp3.
        app.getSharedPreferences("pref_time_delay", Context.MODE_PRIVATE).edit().putInt("pref_time_delay", 1).commit();
        app.getSharedPreferences("pref_ring_tone", Context.MODE_PRIVATE).edit().putInt("pref_ring_tone", 0).commit();
        Robolectric.buildService(ChargeService.class).create();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        charger(0);
        idle(Duration.ofMillis(4900));
        assertNull(Utils.PLAYER);
        idle(Duration.ofMillis(100));
        assertPlays("air_horn.mp3");
    }

    @Test
    public void unlockCancelsEveryPendingDelayedAlarm() {
        app.getSharedPreferences("pref_time_delay", Context.MODE_PRIVATE).edit().putInt("pref_time_delay", 1).commit();
        ServiceController<ProximityService> bag = Robolectric.buildService(ProximityService.class).create();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // A near reading is followed by two far readings, each able to schedule a delayed alarm.
        // Unlock and destroy must cancel all of them, so after 15 s, well past the 5 s delay,
        // nothing plays.
        sense(Sensor.TYPE_PROXIMITY, 0f);
        sense(Sensor.TYPE_PROXIMITY, 5f);
        sense(Sensor.TYPE_PROXIMITY, 6f);
        send(new Intent(Intent.ACTION_USER_PRESENT));
        bag.destroy();
        idle(Duration.ofSeconds(15));
        assertNull(Utils.PLAYER);
    }

    @Test
    public void unlockAfterABagAlarmShowsTheModeOffAtHome() throws Exception {
        // A secure lock lets the bag tap arm at once, without the lock dialog.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Activity home = TestSupport.launch(app);
        home.findViewById(R.id.vBag).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.vActiveBag).getVisibility());
        // The start request the screen made is replayed into a built service. The service then
        // receives the same intent and start command the app sent.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ProximityService.class, started).create().startCommand(0, 1);

        send(new Intent(Intent.ACTION_SCREEN_OFF));
        sense(Sensor.TYPE_PROXIMITY, 0f);
        sense(Sensor.TYPE_PROXIMITY, 5f);
        assertPlays("fire_engine.mp3");
        send(new Intent(Intent.ACTION_USER_PRESENT));
        // The home screen must react to the unlock by switching the bag card to its inactive view.
        assertEquals(View.GONE, home.findViewById(R.id.vActiveBag).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.vInActiveBag).getVisibility());
    }
}
