/*
 * Writes one named cache map to disk on the IntentService worker thread. It reports by a local
 * broadcast whose action ends in SAVED or ERROR and carries the file name. Requests run in order,
 * so two saves never overlap within this service.
 */
package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under a file name to that file in the app's
 * files, and answers every request with SAVED, or ERROR when there is no map or writing fails.
 * It is started as a foreground service and runs as one with its own notification.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Different from AudioCacheUpdater's 2, so the two services' notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 1;

    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app988445.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app988445.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request, before the intent is queued, so the service is already in
        // the foreground when the worker picks the intent up. The channel is the one
        // AudioCacheService names.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a registered map is saved. Unlike AudioCacheUpdater, this service never falls back
        // to the file.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // Listeners must include the default category in their filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
