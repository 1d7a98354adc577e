/*
 * Shows the three anti-theft modes (charger, movement and bag), lets the user switch each one on
 * or off, and starts or stops the matching service. Which modes are on is kept in one preference
 * string that holds the digits "1", "2" and "3". initViewMode reads that string into the three
 * flags and views. runOptionByType flips one mode, starts or stops its service and writes the
 * string back. Switching a mode on goes through checkLockScreen, which may first offer to set a
 * screen lock, and onActivityResult finishes that choice through typeSelect. A broadcast receiver
 * keeps the charger state current and refreshes the views on a custom action.
 */
package com.alsalor.antitheft;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.alsalor.antitheft.service.ChargeService;
import com.alsalor.antitheft.service.MovementService;
import com.alsalor.antitheft.service.ProximityService;
import com.alsalor.antitheft.util.Constant;
import com.alsalor.antitheft.util.Utils;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the system set-password screen, checked again in onActivityResult.
     */
    private static final int SETTING_PASSWORD = 0;
    private FloatingActionButton actionButton;
    private LinearLayout vCharger, vMove, vBag;
    private LinearLayout vInActiveCharge, vActiveCharge, vInActiveMove, vActiveMove, vInActiveBag, vActiveBag;
    /**
     * Mode types passed to checkLockScreen and runOptionByType; runOptionByType maps 0, 1 and 2 to
     * the digits "1", "2" and "3" in the stored mode string.
     */
    private static final int TYPE_CHARGE = 0;
    private static final int TYPE_MOVE = 1;
    private static final int TYPE_BAG = 2;
    // Tracks the charger state; any other action refreshes the mode views
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current plug state arrives as
            // soon as the receiver is registered, not only when it changes.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // EXTRA_PLUGGED is 0 when running on battery, and the -1 default covers an intent
                // without the extra; both count as not connected.
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                isChargeConnect = chargePlug == BatteryManager.BATTERY_PLUGGED_AC
                        || chargePlug == BatteryManager.BATTERY_PLUGGED_USB
                        || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            } else {
                initViewMode();
            }

        }
    };
    private AdView adView;
    /**
     * Only gates switching the charger mode on, and stays false until the first battery broadcast
     * arrives.
     */
    private boolean isChargeConnect;
    private boolean isActiveModeCharge;
    private boolean isActiveModeMove;
    private boolean isActiveModeBag;
    private SharedPreferences prefModeActive;
    /**
     * Mode chosen in checkLockScreen, kept so that onActivityResult can apply it after the
     * set-password screen returns.
     */
    private int typeSelect;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initListener();
        // One receiver serves both the battery broadcast and the custom "turnOffService" action;
        // the matching unregister happens in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("turnOffService");
        registerReceiver(receiver, filter);
        createAdmob(adView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; leaving it registered would leak the receiver
        // beyond the activity.
        unregisterReceiver(receiver);
    }

    private void initView() {
        actionButton = findViewById(R.id.fab);
        vCharger = findViewById(R.id.vCharger);
        vMove = findViewById(R.id.vMove);
        vBag = findViewById(R.id.vBag);
        adView = findViewById(R.id.adView);
        vInActiveCharge = findViewById(R.id.vInActiveCharge);
        vActiveCharge = findViewById(R.id.vActiveCharge);
        vInActiveMove = findViewById(R.id.vInActiveMove);
        vActiveMove = findViewById(R.id.vActiveMove);
        vInActiveBag = findViewById(R.id.vInActiveBag);
        vActiveBag = findViewById(R.id.vActiveBag);
        ShimmerTextView tvCharge = findViewById(R.id.tvCharge);
        ShimmerTextView tvMove = findViewById(R.id.tvMove);
        ShimmerTextView tvBag = findViewById(R.id.tvBag);
        Shimmer shimmer = new Shimmer();
        shimmer.start(tvCharge);
        shimmer.start(tvMove);
        shimmer.start(tvBag);
    }

    private void initListener() {
        actionButton.setOnClickListener(this);
        vCharger.setOnClickListener(this);
        vMove.setOnClickListener(this);
        vBag.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reading on every start picks up mode changes made while the activity was hidden,
        // since otherwise only runOptionByType updates the flags.
        initViewMode();
    }

    /**
     * Rebuilds the three flags and their active and inactive views from the stored string, where
     * each digit present marks its mode as on. Example: "13" shows charger and bag on and movement
     * off, and an empty or missing value shows all three off.
     */
    private void initViewMode() {
        prefModeActive = getSharedPreferences(Constant.PREF_MODE_ACTIVE, MODE_PRIVATE);
        String modeActive = prefModeActive.getString(Constant.PREF_MODE_ACTIVE, "");
        if (modeActive.contains("1")) {
            isActiveModeCharge = true;
            vInActiveCharge.setVisibility(View.GONE);
            vActiveCharge.setVisibility(View.VISIBLE);
        } else {
            isActiveModeCharge = false;
            vInActiveCharge.setVisibility(View.VISIBLE);
            vActiveCharge.setVisibility(View.GONE);
        }
        if (modeActive.contains("2")) {
            isActiveModeMove = true;
            vInActiveMove.setVisibility(View.GONE);
            vActiveMove.setVisibility(View.VISIBLE);
        } else {
            isActiveModeMove = false;
            vInActiveMove.setVisibility(View.VISIBLE);
            vActiveMove.setVisibility(View.GONE);
        }
        if (modeActive.contains("3")) {
            isActiveModeBag = true;
            vInActiveBag.setVisibility(View.GONE);
            vActiveBag.setVisibility(View.VISIBLE);
        } else {
            isActiveModeBag = false;
            vInActiveBag.setVisibility(View.VISIBLE);
            vActiveBag.setVisibility(View.GONE);
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vCharger:
                // An active mode is switched off directly, with no lock-screen check and no
                // charger requirement.
                if (isActiveModeCharge) {
                    runOptionByType(TYPE_CHARGE);
                } else {
                    // The charger mode can only be switched on while a charger is plugged in;
                    // otherwise the user is asked to reconnect it.
                    if (isChargeConnect) {
                        checkLockScreen(TYPE_CHARGE);
                        showAdsInters();
                    } else {
                        Toast.makeText(this, R.string.reconnect_charge, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.vMove:
                if (isActiveModeMove) {
                    runOptionByType(TYPE_MOVE);
                } else {
                    checkLockScreen(TYPE_MOVE);
                    showAdsInters();
                }
                break;
            case R.id.vBag:
                if (isActiveModeBag) {
                    runOptionByType(TYPE_BAG);
                } else {
                    checkLockScreen(TYPE_BAG);
                    showAdsInters();
                }
                break;
            case R.id.fab:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * When Utils.isLockScreenDisabled reports true, asks the user before switching the mode on.
     * The positive button opens the system set-password screen with SETTING_PASSWORD, so
     * onActivityResult can finish the job through typeSelect. The negative button switches the
     * mode on at once. When no dialog is needed, the mode is switched on directly.
     */
    private void checkLockScreen(final int option) {
        if (Utils.isLockScreenDisabled(this)) {
            typeSelect = option;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify)
                    .setMessage(R.string.message_notify)
                    .setPositiveButton(getString(R.string.setting_dialog), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                            startActivityForResult(intent, SETTING_PASSWORD);
                        }
                    })
                    .setNegativeButton(getString(R.string.active_dialog), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            runOptionByType(option);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            runOptionByType(option);
        }
    }

    /**
     * Toggles one mode: flips its flag, swaps its two views, edits the stored string and starts or
     * stops its service, then writes the string once at the end. The string is re-read from
     * preferences here. Example: with "2" stored, switching the charger on gives "21", and then
     * switching movement off removes "2" to leave "1". An unknown option writes the string back
     * unchanged.
     */
    private void runOptionByType(int option) {
        prefModeActive = getSharedPreferences(Constant.PREF_MODE_ACTIVE, MODE_PRIVATE);
        String modeActive = prefModeActive.getString(Constant.PREF_MODE_ACTIVE, "");
        switch (option) {
            case TYPE_CHARGE:
                if (isActiveModeCharge) {
                    isActiveModeCharge = false;
                    vInActiveCharge.setVisibility(View.VISIBLE);
                    vActiveCharge.setVisibility(View.GONE);
                    // replace removes every "1", so a repeated digit cannot leave the mode looking
                    // on.
                    modeActive = modeActive.replace("1", "");
                    stopService(new Intent(this, ChargeService.class));
                }else {
                    isActiveModeCharge = true;
                    vInActiveCharge.setVisibility(View.GONE);
                    vActiveCharge.setVisibility(View.VISIBLE);
                    // Digit order does not matter, since readers only test with contains.
                    modeActive +="1";
                    startService(new Intent(this, ChargeService.class));
                }
                break;
            case TYPE_MOVE:
                if (isActiveModeMove) {
                    isActiveModeMove = false;
                    vInActiveMove.setVisibility(View.VISIBLE);
                    vActiveMove.setVisibility(View.GONE);
                    modeActive = modeActive.replace("2", "");
                    stopService(new Intent(this, MovementService.class));
                }else {
                    isActiveModeMove = true;
                    vInActiveMove.setVisibility(View.GONE);
                    vActiveMove.setVisibility(View.VISIBLE);
                    modeActive += "2";
                    startService(new Intent(this, MovementService.class));
                }
                break;
            case TYPE_BAG:
                if (isActiveModeBag) {
                    isActiveModeBag = false;
                    vInActiveBag.setVisibility(View.VISIBLE);
                    vActiveBag.setVisibility(View.GONE);
                    modeActive = modeActive.replace("3", "");
                    stopService(new Intent(this, ProximityService.class));
                }else {
                    isActiveModeBag = true;
                    vInActiveBag.setVisibility(View.GONE);
                    vActiveBag.setVisibility(View.VISIBLE);
                    modeActive += "3";
                    startService(new Intent(this, ProximityService.class));
                }
                break;
            default:
                break;
        }
        // apply writes in the background, while the in-memory flags and views already show the
        // change.
        prefModeActive.edit().putString(Constant.PREF_MODE_ACTIVE, modeActive).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the set-password request is handled. If the lock is still reported disabled, the
        // user only sees a toast. Otherwise the remembered mode is toggled, which switches it on
        // because it was off when it was chosen.
        if (requestCode == SETTING_PASSWORD) {
            if (Utils.isLockScreenDisabled(this)) {
                Toast.makeText(this, R.string.confirm, Toast.LENGTH_SHORT).show();
            } else {
                if (typeSelect >= 0) {
                    runOptionByType(typeSelect);
                }
            }
        }
    }
}
