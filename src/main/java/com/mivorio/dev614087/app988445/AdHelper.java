/*
 * Picks the first enabled view helper that accepts the container and hides the container when none
 * does. The interstitial helpers are used here only to drop their loaded ads on restart. Both
 * helper arrays are static, so every screen shares the same instances.
 */
package com.mivorio.dev614087.app988445;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows ads through the first enabled ad helper that succeeds.
 */
public final class AdHelper {
    private static final ViewAdHelperBase[] viewHelpers = {
            new NoOpViewAdHelperA(), new NoOpViewAdHelperB(), new NoOpViewAdHelperC(), new NoOpViewAdHelperD()
    };

    private static final InterstitialHelperBase[] interstitialHelpers = {
            new AdMobInterstitialHelper("${mivorio.ads.interstitial.mivorio.admob.pool.id}"),
            new NoOpInterstitialHelperA(), new NoOpInterstitialHelperB(), new NoOpInterstitialHelperC()
    };

    private AdHelper() {
    }

    /**
     * Shows an ad in the group at the placement; the group is hidden when no helper shows one.
     */
    public static void showInGroup(Activity activity, ViewGroup group, AdOptions.Placement placement) {
        // Array order is priority. The loop stops at the first enabled helper that reports
        // success, so later helpers are never asked.
        for (ViewAdHelperBase helper : viewHelpers) {
            if (helper.isEnabled() && helper.showInContainer(activity, group, placement.ordinal()))
                return;
        }
        // A null group still goes to the helpers; only hiding it is skipped.
        if (group != null)
            group.setVisibility(View.GONE);
    }

    /**
     * Drops the interstitials loaded before the screen was left.
     */
    public static void onActivityRestart() {
        for (InterstitialHelperBase helper : interstitialHelpers) {
            if (helper.isEnabled())
                helper.discardAd();
        }
    }
}
