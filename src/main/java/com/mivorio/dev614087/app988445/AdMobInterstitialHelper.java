/*
 * Loads and shows an AdMob interstitial for the ad unit id given to the constructor, and pauses
 * and resumes app audio around it. loadInterstitial creates a new ad object, builds a request with
 * test devices and an opt-out of personalized ads when there is no consent, and attaches a
 * listener. showInterstitial only runs once the ad is loaded. It fills the audio state shared in
 * InterstitialHelperBase and asks AudioService to pause. When the ad closes, the listener undoes
 * that state, asks the service to resume any recorded item, and notifies the base class.
 */
package com.mivorio.dev614087.app988445;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper
        extends InterstitialHelperBase {
    /**
     * Current ad, or null after a close, a failed load or a release, so that isLoaded then reports
     * false.
     */
    InterstitialAd ad;
    private String adUnitId;

    public AdMobInterstitialHelper(String unitId) {
        adUnitId = unitId;
    }

    /**
     * Adds each id in list order to the same builder and returns it. A null builder or an empty
     * list comes back untouched, but a non-null builder needs a non-null list.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder b, List<String> list) {
        if ((b != null) && (!list.isEmpty())) {
            for (int i = 0; i < list.size(); i++) {
                b.addTestDevice(list.get(i));
            }
        }
        return b;
    }

    /**
     * A fresh request is built on every load, so the consent check reflects the consent state at
     * that moment.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder b = new AdRequest.Builder();
        b.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        b = addTestDevices(b, Arrays.asList(new String[]{"C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"}));
        String ids = "";
        if (!ids.isEmpty()) {
            List<String> deviceIds = ids.isEmpty() ? new ArrayList<String>() : Arrays.asList(ids.split("\\s*,\\s*"));
            b = addTestDevices(b, deviceIds);
        }
        // Without consent only non-personalized ads are requested.
        if (!ConsentHelper.hasPersonalizedConsent()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            b.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return b.build();
    }

    /**
     * Always enabled, unlike the no-op helpers.
     */
    @Override
    protected final boolean isEnabled() {
        return true;
    }

    /**
     * Returns true whenever the activity is non-null, meaning a load was started, not that an ad
     * is ready; only a null activity gives false. Each call replaces any earlier ad object, and
     * the application context keeps the ad from holding the activity.
     */
    @Override
    protected final boolean loadInterstitial(Activity activity) {
        boolean initialized;
        if (activity != null) {
            ad = new InterstitialAd(activity.getApplicationContext());
            ad.setAdUnitId(adUnitId);
            initialized = ad != null;
        }else {
            initialized = false;
        }
        if (initialized) {
            if (!ad.isLoaded()) {
                AdRequest request = buildAdRequest();
                ad.setAdListener(new AdListener() {
                    @Override
                    public final void onAdClosed() {
                        // The closed ad is dropped, so the next load builds a fresh one.
                        ad = null;
                        // Resume the audio that was paused for the interstitial.
                        Context context = InterstitialHelperBase.audioContext;
                        // The resume step runs only if showInterstitial kept the receiver and
                        // found the audio service; otherwise that method has already reset this
                        // state.
                        if (context != null && InterstitialHelperBase.audioServiceExists) {
                            InterstitialHelperBase.unregisterPauseReceiver();
                            if (InterstitialHelperBase.pausedAudioItem != null) {
                                Intent intent = new Intent("com.mivorio.dev614087.app988445.audio.action.PLAY_IF_PAUSED",
                                        null, context, AudioService.class);
                                intent.putExtra("com.mivorio.dev614087.app988445.extra.AUDIO_ITEM",
                                        InterstitialHelperBase.pausedAudioItem);
                                context.startService(intent);
                                InterstitialHelperBase.pausedAudioItem = null;
                            } else {
                                // With no recorded paused item there is nothing to resume, so only
                                // the wait flag is reset.
                                InterstitialHelperBase.awaitingPause = false;
                            }
                        }
                        // Cleared on every close, so the next show starts with no stale context.
                        InterstitialHelperBase.audioContext = null;
                        AdMobInterstitialHelper.this.onInterstitialClosed();
                    }

                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        // Dropping the failed ad keeps isLoaded false before the base class is
                        // told.
                        ad = null;
                        AdMobInterstitialHelper.this.onInterstitialFailed();
                    }

                    // Readiness is read by polling isLoaded, so nothing needs to be done here.
                    @Override
                    public final void onAdLoaded() {
                    }

                    @Override
                    public final void onAdOpened() {
                    }
                });
                ad.loadAd(request);
            }
            return true;
        }
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdNetworkType.ADMOB;
    }

    /**
     * The pause receiver is registered before the service is started, so a reply from the service
     * has a listener. The ad is shown whether or not audio could be paused.
     */
    @Override
    protected final boolean showInterstitial(Activity activity) {
        if ((ad != null) && (ad.isLoaded())) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            audioContext = activity;
            InterstitialHelperBase.registerPauseReceiver();
            awaitingPause = true;
            // startService returns null when no matching service exists, and that is what sets the
            // flag to false.
            audioServiceExists = activity.startService(new Intent("com.mivorio.dev614087.app988445.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
            // Without the service, the receiver and flags are undone here, so onAdClosed skips the
            // resume step.
            if (!audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                audioContext = null;
                awaitingPause = false;
                InterstitialHelperBase.unregisterPauseReceiver();
            }
            ad.show();
            return true;
        }
        return false;
    }

    /**
     * False both when no ad exists and while a request is still pending.
     */
    @Override
    protected final boolean isLoaded() {
        return (ad != null) && (ad.isLoaded());
    }

    /**
     * Only drops the reference; the listener cleanup in onAdClosed is not run.
     */
    @Override
    protected final void releaseAd() {
        if (ad != null) {
            ad = null;
        }
    }

    @Override
    protected final void discardAd() {
        if (ad != null) {
            ad = null;
        }
    }
}
