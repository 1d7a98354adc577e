/*
 * Gives the Robolectric tests shared ways to launch the app, set the charger state and name tone
 * data sources. tone builds the same offset key that registerTones installs, so registerTones must
 * run first for a player's data source to match.
 */
package com.alsalor.antitheft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Starts the app as the launcher does, and gives the tone assets media info for the player. */
final class TestSupport {

    /**
     * Order matters: each asset's index here is the ring tone index the tests store and expect.
     */
    static final String[] TONES = {"air_horn.mp3", "car_alarm.mp3", "fire_engine.mp3",
            "horror_effects.mp3", "nuclear_siren.mp3"};

    static Activity launch(Context context) throws ClassNotFoundException {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Uses whichever activity the manifest marks as the launcher, so the tests follow a change
        // of start screen. setup runs create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void setCharger(Context context, int plugged) {
        // The broadcast is sticky, so a receiver registered afterwards still gets this last state,
        // as with the system's battery broadcast.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Names a file descriptor data source by its offset in the resource apk, one per asset. */
    static void registerTones(Context context) throws IOException {
        // Every asset lives in the same apk file, so the start offset is what tells them apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        for (String tone : TONES) {
            // Each tone is 1000 ms long and ready with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(tone(context, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    static DataSource tone(Context context, String asset) throws IOException {
        return DataSource.toDataSource("offset " + context.getAssets().openFd(asset).getStartOffset());
    }
}
