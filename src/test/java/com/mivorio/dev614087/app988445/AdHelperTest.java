/*
 * Checks that the interstitial pause receiver, which listens for local state broadcasts, records
 * the paused audio item only while it waits for a pause, and then stops waiting.
 */
package com.mivorio.dev614087.app988445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    private final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void unregisterPauseReceiver() {
        // The receiver is registered statically, so it is removed after each test to keep it out
        // of later ones.
        InterstitialHelperBase.unregisterPauseReceiver();
    }

    private void broadcastState(String state, AudioItem item) {
        Intent intent = new Intent("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev614087.app988445.extra.STATE", state);
        intent.putExtra("com.mivorio.dev614087.app988445.extra.AUDIO_ITEM", item);
        manager.sendBroadcast(intent);
        // Local broadcasts are delivered through the main looper, so idling it runs the receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseReceiverRecordsPausedItemOnlyWhileAwaitingPause() {
        AudioItem item = new AudioItem("Tone", "tone.wav", "", AudioItem.Type.ASSET);
        // Static state is set directly, so the receiver uses this test's broadcast manager and
        // starts with no recorded item.
        InterstitialHelperBase.broadcastManager = manager;
        InterstitialHelperBase.pausedAudioItem = null;
        InterstitialHelperBase.registerPauseReceiver();

        InterstitialHelperBase.awaitingPause = false;
        broadcastState("Paused", item);
        assertNull(InterstitialHelperBase.pausedAudioItem);

        // While waiting, a "Playing" state is ignored; only the later "Paused" records the item
        // and clears the flag.
        InterstitialHelperBase.awaitingPause = true;
        broadcastState("Playing", item);
        assertNull(InterstitialHelperBase.pausedAudioItem);

        broadcastState("Paused", item);
        assertEquals("tone.wav", InterstitialHelperBase.pausedAudioItem.uri);
        assertFalse(InterstitialHelperBase.awaitingPause);
    }
}
