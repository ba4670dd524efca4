/*
 * Stand-in for the Google Mobile Ads InterstitialAd, which can't be had here: only the members that
 * AdMobInterstitialHelper calls. It never loads or shows an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Skips the real check that throws when no ad unit id was set.
     */
    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
