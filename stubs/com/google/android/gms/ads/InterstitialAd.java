/*
 * Stand-in for the ad service's full-screen ad, which is not rebuilt here. It never has an ad
 * loaded, so there is never one to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * This always returns false here, so BaseActivity.showAdsInters never calls show. In the
     * library it turns true once loadAd has fetched an ad.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
