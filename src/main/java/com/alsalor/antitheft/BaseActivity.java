/*
 * Gives the app's screens one place for ads. createAdmob requests a banner for the given view and
 * keeps one interstitial in a field that showAdsInters reads later, so createAdmob must run first.
 */
package com.alsalor.antitheft;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Base of both screens: loads the banner into the screen's AdView and keeps an interstitial that
 * is shown only once it has loaded.
 */
public class BaseActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;

    public void createAdmob(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void showAdsInters() {
        // Null means createAdmob has not run yet. An ad that is still loading is skipped rather
        // than waited for.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
