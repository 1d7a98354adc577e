/*
 * Opens the settings screen through the home screen's button and drives its time delay, ring tone
 * and security rows. Choices are made in radio groups inside the latest dialog and only count once
 * the positive button is pressed; cancelling keeps the stored value. Every MediaPlayer the screen
 * creates is recorded through ShadowMediaPlayer's create listener. An empty list proves that no
 * tone was previewed, and a filled one lets a test read the preview's data source and state.
 */
package com.alsalor.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private Application app;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.registerTones(app);
        // Shadows are added in creation order, so index 0 is always the first player made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Opens the settings screen the way the home screen's floating button does. */
    private SettingActivity open() throws Exception {
        Activity main = TestSupport.launch(app);
        main.findViewById(R.id.fab).performClick();
        // Robolectric only records the start request. The settings screen is built from that
        // intent so it receives what the home screen passed.
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private int stored(String name, int unset) {
        // The caller picks the default, so a test can tell a stored value from an absent one.
        return app.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(name, unset);
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String item(int array, int index) {
        return app.getResources().getStringArray(array)[index];
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int group, int index) {
        RadioGroup radios = dialog().findViewById(group);
        // Checking by the child's id selects the radio at that index in layout order and fires the
        // group's change listener.
        radios.check(radios.getChildAt(index).getId());
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cancel() {
        // Unlike the negative button, cancel is the path a back press or an outside tap takes to
        // close the dialog.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithStoredLabelsAndGoesBack() throws Exception {
        SettingActivity activity = open();
        // With nothing stored, the labels show delay item 0 and ring tone item 2, whose preview is
        // TONES[2].
        assertEquals(item(R.array.array_time_delay, 0), label(activity, R.id.tvTimeDelay));
        assertEquals(item(R.array.array_ring_tone, 2), label(activity, R.id.tvRingTone));
        activity.findViewById(R.id.imgBack).performClick();
        assertTrue(activity.isFinishing());

        app.getSharedPreferences("pref_time_delay", Context.MODE_PRIVATE).edit().putInt("pref_time_delay", 3).commit();
        app.getSharedPreferences("pref_ring_tone", Context.MODE_PRIVATE).edit().putInt("pref_ring_tone", 4).commit();
        activity = open();
        assertEquals(item(R.array.array_time_delay, 3), label(activity, R.id.tvTimeDelay));
        assertEquals(item(R.array.array_ring_tone, 4), label(activity, R.id.tvRingTone));
    }

    @Test
    public void timeDelayIsStoredOnOkAndPlaysNothing() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.vTimeDelay).performClick();
        choose(R.id.rgTimeDelay, 1);
        // Cancelling after choosing 1 must leave the delay unset, read here as 0.
        cancel();
        assertEquals(0, stored("pref_time_delay", 0));

        activity.findViewById(R.id.vTimeDelay).performClick();
        choose(R.id.rgTimeDelay, 2);
        ok();
        assertEquals(2, stored("pref_time_delay", 0));
        assertEquals(item(R.array.array_time_delay, 2), label(activity, R.id.tvTimeDelay));
        // Time delay choices must never create a player.
        assertTrue(players.isEmpty());
    }

    @Test
    public void timeDelayPlaysNothingAfterARingToneDialogWithNoPreview() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.vRingTone).performClick();
        // Pressing OK without choosing creates no preview player, and the later delay choice must
        // still not create one.
        ok();
        activity.findViewById(R.id.vTimeDelay).performClick();
        choose(R.id.rgTimeDelay, 1);
        assertTrue(players.isEmpty());
    }

    @Test
    public void ringTonePreviewsEachChoiceAndStoresOnOk() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.vRingTone).performClick();
        for (int i = 0; i < TestSupport.TONES.length; i++) {
            choose(R.id.rgRingTone, i);
            // Only the first player created is checked. It is expected to be reused for every
            // choice, with its data source switching to TONES[i] and playing.
            ShadowMediaPlayer preview = players.get(0);
            assertEquals(TestSupport.tone(app, TestSupport.TONES[i]), preview.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        }
        choose(R.id.rgRingTone, 0);
        ok();
        // The default here is 2, so reading 0 proves the choice was written.
        assertEquals(0, stored("pref_ring_tone", 2));
        assertEquals(item(R.array.array_ring_tone, 0), label(activity, R.id.tvRingTone));
        // OK must also stop the preview.
        assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());

        activity.findViewById(R.id.vRingTone).performClick();
        choose(R.id.rgRingTone, 3);
        cancel();
        // Choosing 3 previews that tone, but cancel must stop the player and keep the stored 0.
        assertEquals(0, stored("pref_ring_tone", 2));
        assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
        assertFalse(players.get(0).isReallyPlaying());
    }

    @Test
    public void securityRowOpensThePasswordScreen() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.vSecurity).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
