/*
 * Launches the home screen as the launcher would and taps its mode cards. For each tap it checks
 * which service starts or stops, the digits stored under pref_mode_active, and which of each
 * card's active and inactive views shows. Digit 1 stands for charge, 2 for move and 3 for bag, and
 * a tap appends or removes only its own digit. setUp makes the device lock secure so taps arm at
 * once. One test turns the lock off to drive the lock dialog and the password screen.
 */
package com.alsalor.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alsalor.antitheft.service.ChargeService;
import com.alsalor.antitheft.service.MovementService;
import com.alsalor.antitheft.service.ProximityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setSecureLock(true);
    }

    private void setSecureLock(boolean secure) {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secure);
    }

    private String stored() {
        // An empty string means no mode is stored, the same value unlock leaves behind.
        return app.getSharedPreferences("pref_mode_active", Context.MODE_PRIVATE).getString("pref_mode_active", "");
    }

    private void store(String modes) {
        app.getSharedPreferences("pref_mode_active", Context.MODE_PRIVATE).edit().putString("pref_mode_active", modes).commit();
    }

    private static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void assertMode(Activity activity, boolean active, int activeId, int inactiveId) {
        // Both views are checked because the screen is expected to show exactly one of each pair.
        assertEquals(active, shows(activity, activeId));
        assertEquals(!active, shows(activity, inactiveId));
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Button handlers may post work, so the looper is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        // Each call takes the next recorded start off Robolectric's list and returns null when
        // none is left. A null result therefore proves nothing was started.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startShowsTheStoredModes() throws Exception {
        // "13" is charge plus bag, so those two show active while move shows inactive.
        store("13");
        Activity activity = TestSupport.launch(app);
        assertTrue(activity instanceof MainActivity);
        assertTrue(shows(activity, R.id.fab));
        assertMode(activity, true, R.id.vActiveCharge, R.id.vInActiveCharge);
        assertMode(activity, false, R.id.vActiveMove, R.id.vInActiveMove);
        assertMode(activity, true, R.id.vActiveBag, R.id.vInActiveBag);
    }

    @Test
    public void chargeModeNeedsAChargerAndToggles() throws Exception {
        // Plugged 0 reports no charger. Charge mode then only shows a toast, and neither starts a
        // service nor stores its digit.
        TestSupport.setCharger(app, 0);
        Activity activity = TestSupport.launch(app);
        activity.findViewById(R.id.vCharger).performClick();
        assertEquals(app.getString(R.string.reconnect_charge), ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
        assertEquals("", stored());
        // A fresh launch is made after the charger state changes, so the new screen starts from
        // the new state.
        activity.finish();

        TestSupport.setCharger(app, BatteryManager.BATTERY_PLUGGED_USB);
        activity = TestSupport.launch(app);
        activity.findViewById(R.id.vCharger).performClick();
        // With USB power the tap starts ChargeService and stores "1". A second tap stops it and
        // clears the digit.
        assertEquals(ChargeService.class.getName(), nextService().getComponent().getClassName());
        assertEquals("1", stored());
        assertMode(activity, true, R.id.vActiveCharge, R.id.vInActiveCharge);

        activity.findViewById(R.id.vCharger).performClick();
        assertEquals(ChargeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", stored());
        assertMode(activity, false, R.id.vActiveCharge, R.id.vInActiveCharge);
    }

    /** Taps a card with another mode stored: arms and stores its digit, then disarms it. */
    private void assertToggles(int card, Class<?> service, String digit, int activeId, int inactiveId) throws Exception {
        // Storing "1" first shows that a tap appends to and removes from an existing string rather
        // than overwriting it.
        store("1");
        Activity activity = TestSupport.launch(app);
        activity.findViewById(card).performClick();
        assertEquals(service.getName(), nextService().getComponent().getClassName());
        assertEquals("1" + digit, stored());
        assertMode(activity, true, activeId, inactiveId);

        activity.findViewById(card).performClick();
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("1", stored());
        assertMode(activity, false, activeId, inactiveId);
    }

    @Test
    public void moveModeTogglesAndKeepsTheOtherModes() throws Exception {
        assertToggles(R.id.vMove, MovementService.class, "2", R.id.vActiveMove, R.id.vInActiveMove);
    }

    @Test
    public void bagModeTogglesAndKeepsTheOtherModes() throws Exception {
        assertToggles(R.id.vBag, ProximityService.class, "3", R.id.vActiveBag, R.id.vInActiveBag);
    }

    @Test
    public void withoutASecureLockTheDialogAsksFirst() throws Exception {
        setSecureLock(false);
        Activity activity = TestSupport.launch(app);
        ShadowActivity shadowActivity = shadowOf(activity);

        // "active_dialog" arms the mode anyway
        activity.findViewById(R.id.vMove).performClick();
        // With no secure lock the tap only opens a dialog, so nothing has started yet. The
        // dialog's negative button is the one that arms the mode anyway.
        assertNull(nextService());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MovementService.class.getName(), nextService().getComponent().getClassName());
        assertEquals("2", stored());

        // "setting_dialog" opens the password screen; coming back with no lock changes nothing
        activity.findViewById(R.id.vBag).performClick();
        // The positive button asks for a new lock through a result request, so the outcome is fed
        // back with receiveResult.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, request.getAction());
        // A canceled result while there is still no lock gives the confirm toast, starts nothing
        // and leaves "2" unchanged.
        shadowActivity.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.confirm), ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
        assertEquals("2", stored());

        // once a lock is set, coming back arms the chosen mode
        activity.findViewById(R.id.vBag).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        request = shadowActivity.getNextStartedActivityForResult().intent;
        // The lock is made secure before the result arrives, as it would be after the user sets
        // one. The pending bag mode then arms, and 3 is appended to 2.
        setSecureLock(true);
        shadowActivity.receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(ProximityService.class.getName(), nextService().getComponent().getClassName());
        assertEquals("23", stored());
        assertMode(activity, true, R.id.vActiveBag, R.id.vInActiveBag);
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        Activity activity = TestSupport.launch(app);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turnOffBroadcastShowsEveryModeOff() throws Exception {
        store("123");
        Activity activity = TestSupport.launch(app);
        // The store is cleared before the broadcast to match what the service does before sending
        // turnOffService. Every card must then show off.
        store("");
        app.sendBroadcast(new Intent("turnOffService"));
        // Broadcasts are delivered on the main looper, so it is idled before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertMode(activity, false, R.id.vActiveCharge, R.id.vInActiveCharge);
        assertMode(activity, false, R.id.vActiveMove, R.id.vInActiveMove);
        assertMode(activity, false, R.id.vActiveBag, R.id.vInActiveBag);
    }
}
