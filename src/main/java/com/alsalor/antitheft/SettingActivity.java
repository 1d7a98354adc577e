/*
 * Shows and edits two stored settings, the time delay and the ring tone, each kept as an array
 * index in its own preference file, and links to the system set-password screen. Tapping a row
 * reads the stored index into lastIndex and opens showDialog, a radio-group dialog whose checked
 * child sets index through onCheckedChanged. Only in the ring tone dialog does isShowDialog let
 * each selection play a preview through the shared MediaPlayer. OK stops the preview and, if index
 * differs from lastIndex, saves it and updates the row text; cancelling only stops the preview.
 */
package com.alsalor.antitheft;

import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.alsalor.antitheft.util.Constant;
import com.alsalor.antitheft.util.Utils;

public class SettingActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private TextView tvTimeDelay, tvRingTone;
    private LinearLayout vTimeDelay, vRingTone, vSecurity;
    private static final int DIALOG_TIME_DELAY = 0;
    private static final int DIALOG_RING_TONE = 1;
    /**
     * Created on the first preview and reused across dialogs; released in onDestroy.
     */
    private MediaPlayer player;
    private AdView adView;
    /**
     * True only while the ring tone dialog is open, so selections in the time delay dialog play no
     * sound.
     */
    private boolean isShowDialog;
    private ImageView imgBack;
    /**
     * index is the current choice in the open dialog; lastIndex is the value stored when the
     * dialog opened, used to skip saving an unchanged choice.
     */
    private int index;
    private int lastIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
        initListener();
        createAdmob(adView);
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        imgBack = findViewById(R.id.imgBack);
        adView = findViewById(R.id.adView);
        vTimeDelay = findViewById(R.id.vTimeDelay);
        vRingTone = findViewById(R.id.vRingTone);
        vSecurity = findViewById(R.id.vSecurity);
        tvTimeDelay = findViewById(R.id.tvTimeDelay);
        tvRingTone = findViewById(R.id.tvRingTone);
        tvTitle.setText(R.string.setting);
        imgBack.setVisibility(View.VISIBLE);
    }

    private void initData() {
        // Stored indices point into the string arrays and must stay within their bounds. The
        // defaults are 0 for time delay and 2 for ring tone, so the ring tone array needs at least
        // three entries.
        int indexTimeDelay = getSharedPreferences(Constant.PREF_TIME_DELAY, MODE_PRIVATE).getInt(Constant.PREF_TIME_DELAY, 0);
        tvTimeDelay.setText(getResources().getStringArray(R.array.array_time_delay)[indexTimeDelay]);
        int indexRingTone = getSharedPreferences(Constant.PREF_RING_TONE, MODE_PRIVATE).getInt(Constant.PREF_RING_TONE, 2);
        tvRingTone.setText(getResources().getStringArray(R.array.array_ring_tone)[indexRingTone]);
    }

    private void initListener() {
        imgBack.setOnClickListener(this);
        vTimeDelay.setOnClickListener(this);
        vRingTone.setOnClickListener(this);
        vSecurity.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vTimeDelay:
                // lastIndex has to be set before showDialog, because the OK handler compares
                // against it.
                lastIndex = getSharedPreferences(Constant.PREF_TIME_DELAY, MODE_PRIVATE).getInt(Constant.PREF_TIME_DELAY, 0);
                showDialog(lastIndex, DIALOG_TIME_DELAY);
                break;
            case R.id.vRingTone:
                lastIndex = getSharedPreferences(Constant.PREF_RING_TONE, MODE_PRIVATE).getInt(Constant.PREF_RING_TONE, 2);
                showDialog(lastIndex, DIALOG_RING_TONE);
                break;
            case R.id.vSecurity:
                startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
                break;
            case R.id.imgBack:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // The position among the group's children, not the view id, is what gets stored and passed
        // to Utils.getAssetFile. Example: checking the third button gives index 2.
        index = group.indexOfChild(group.findViewById(checkedId));
        if (isShowDialog) {
            if (player == null) {
                player = new MediaPlayer();
            }
            try {
                // reset lets the same player take a new source after an earlier preview.
                player.reset();
                AssetFileDescriptor afd = Utils.getAssetFile(this, index);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the data source is set, before prepare.
                afd.close();
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the flag whenever a dialog closes, and stops the preview if one was played.
     */
    private void turnOffPlayer() {
        isShowDialog = false;
        if (player != null) {
            player.stop();
        }
    }

    public void showDialog(final int posSelect, final int typeDialog) {
        // Start from the stored selection so OK without a change saves nothing stale
        index = posSelect;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Cancel covers back presses and outside taps; the OK handler calls turnOffPlayer itself,
        // because a button click does not fire this listener.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                turnOffPlayer();
            }
        });
        LayoutInflater inflater = getLayoutInflater();
        String title = "";
        if (typeDialog == DIALOG_TIME_DELAY) {
            title = getString(R.string.title_time_delay);
            final View dialogView = inflater.inflate(R.layout.view_dialog_time_delay, null);
            dialogBuilder.setView(dialogView);
            final RadioGroup rgTimeDelay = dialogView.findViewById(R.id.rgTimeDelay);
            // The stored choice is checked before the listener is attached, so opening the dialog
            // does not count as a change. posSelect must be a valid child position, or getChildAt
            // returns null.
            rgTimeDelay.check(rgTimeDelay.getChildAt(posSelect).getId());
            rgTimeDelay.setOnCheckedChangeListener(this);
        } else if (typeDialog == DIALOG_RING_TONE) {
            // Set before the listener is attached, so only the user's own selections in this
            // dialog play a preview.
            isShowDialog = true;
            title = getString(R.string.title_ring_tone);
            final View dialogView = inflater.inflate(R.layout.view_dialog_ring_tone, null);
            dialogBuilder.setView(dialogView);
            final RadioGroup rgRingTone = dialogView.findViewById(R.id.rgRingTone);
            rgRingTone.check(rgRingTone.getChildAt(posSelect).getId());
            rgRingTone.setOnCheckedChangeListener(this);
        }

        // An unknown typeDialog leaves the title empty and the dialog without a view.
        dialogBuilder.setTitle(title);
        dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                turnOffPlayer();
                // Example: with ring tone 2 stored, the user picks 0. Since 0 differs from 2, 0 is
                // written and the row text is updated. Picking 2 again writes nothing.
                if (index != lastIndex) {
                    String typeShared = "";
                    switch (typeDialog) {
                        case DIALOG_TIME_DELAY:
                            typeShared = Constant.PREF_TIME_DELAY;
                            tvTimeDelay.setText(getResources().getStringArray(R.array.array_time_delay)[index]);
                            break;
                        case DIALOG_RING_TONE:
                            typeShared = Constant.PREF_RING_TONE;
                            tvRingTone.setText(getResources().getStringArray(R.array.array_ring_tone)[index]);
                            break;
                        default:
                            break;
                    }
                    if (!"".equals(typeShared)) {
                        // The preference file and its key share the same name, matching how
                        // initData and onClick read them.
                        getSharedPreferences(typeShared, MODE_PRIVATE).edit().putInt(typeShared, index).apply();
                    }
                }
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native player, which exists only once a ring tone selection has been made.
        if (player != null) {
            player.release();
        }
    }
}
