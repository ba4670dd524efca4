/*
 * Stand-in for the Google Mobile Ads AdListener, which can't be had here: the callbacks that
 * AdMobInterstitialHelper overrides. The stand-in InterstitialAd never calls them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
