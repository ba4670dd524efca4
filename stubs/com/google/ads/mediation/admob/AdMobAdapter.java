/*
 * Stand-in for the AdMob mediation adapter, which can't be had here: AdMobInterstitialHelper only
 * names its class.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
