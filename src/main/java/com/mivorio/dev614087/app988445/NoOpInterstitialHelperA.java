/*
 * Interstitial helper that is disabled, with network type NONE. Loading, showing and isLoaded all
 * return false, and releaseAd does nothing, so no ad is ever requested or shown.
 */
package com.mivorio.dev614087.app988445;

import android.app.Activity;

public final class NoOpInterstitialHelperA
        extends InterstitialHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdNetworkType.NONE;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void releaseAd() {
    }
}
