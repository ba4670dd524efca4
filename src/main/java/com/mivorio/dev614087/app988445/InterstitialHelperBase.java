/*
 * Defines the ad lifecycle that subclasses implement (load, show, check, release) and keeps
 * process-wide static state for pausing audio around an ad. The pause receiver is registered once
 * on broadcastManager, so broadcastManager must be set first. Once awaitingPause is set, the next
 * Paused state broadcast stores its item in pausedAudioItem and clears the flag.
 */
package com.mivorio.dev614087.app988445;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the helpers that show full-screen ads. While an ad shows, the app's audio is paused: the
 * pause receiver records the item that AudioService paused, so that it can be resumed when the ad
 * closes.
 */
public abstract class InterstitialHelperBase {
    static Context audioContext;
    static boolean audioServiceExists;
    /**
     * Must be set before the pause is requested; the receiver clears it on the first Paused
     * broadcast, so later Paused states do not overwrite pausedAudioItem.
     */
    static boolean awaitingPause;
    static AudioItem pausedAudioItem;
    static LocalBroadcastManager broadcastManager;

    private static BroadcastReceiver pauseReceiver;

    protected abstract boolean isEnabled();

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void releaseAd();

    /**
     * Drops the loaded ad.
     */
    protected void discardAd() {
        // Same as releaseAd unless a subclass overrides it.
        releaseAd();
    }

    protected void onInterstitialClosed() {
    }

    protected void onInterstitialFailed() {
    }

    /**
     * Listens on broadcastManager for AudioService's state; the first Paused state while
     * awaitingPause names the paused item.
     */
    static void registerPauseReceiver() {
        // Returns early when a receiver is already registered, so repeated calls never add a
        // second one.
        if (pauseReceiver != null)
            return;
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (awaitingPause && "Paused".equals(intent.getStringExtra("com.mivorio.dev614087.app988445.extra.STATE"))) {
                    pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev614087.app988445.extra.AUDIO_ITEM");
                    awaitingPause = false;
                }
            }
        };
        broadcastManager.registerReceiver(pauseReceiver,
                new IntentFilter("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED"));
    }

    /**
     * Stops listening for the paused item.
     */
    static void unregisterPauseReceiver() {
        if (pauseReceiver != null) {
            broadcastManager.unregisterReceiver(pauseReceiver);
            // Cleared so that a later registerPauseReceiver creates and registers a new receiver.
            pauseReceiver = null;
        }
    }
}
