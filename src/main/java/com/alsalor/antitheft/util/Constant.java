/*
 * Holds the preference file and key names shared by the services and Utils, plus five tone labels.
 */
package com.alsalor.antitheft.util;

public class Constant {

    public static final String PREF_MODE_ACTIVE = "pref_mode_active";
    public static final String PREF_RING_TONE = "pref_ring_tone";
    public static final String PREF_TIME_DELAY = "pref_time_delay";
    /**
     * Five labels, matching the tone indices 0 to 4 handled by Utils.getAssetFile.
     */
    public static final String[] RING_TONE = {"Còi hơi", "Báo xe hơi", "Báo cháy", "Âm thanh đáng sợ", "Báo hạt nhân"};

}
