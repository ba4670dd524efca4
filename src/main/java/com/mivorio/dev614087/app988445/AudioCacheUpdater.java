/*
 * Finds the map or loads it from the file, marks the key, saves, and broadcasts, all on the
 * IntentService worker. A map loaded or created here is saved but never registered, so
 * AudioCacheService's registry is unchanged; the next load of the file sees the new entry.
 */
package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache index file that asked for it: the map registered under
 * that name, or else the file itself, gets the key as downloaded at the path and is saved. Then
 * SAVED or ERROR is broadcast with all extras of the request (key, path, autoplay and its intent).
 * It is started as a foreground service and runs as one with its own notification.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Different from AudioCacheSaver's 1, so the two foreground notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 2;

    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app988445.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app988445.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started for every request before it is queued, as in AudioCacheSaver.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            final File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // With neither a map nor a file, a new map holding only this key is written.
            if (cacheMap == null)
                cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            // Path first, then flag, then state. Each setter reports the current state, so
            // listeners see DOWNLOADED only after the path and flag are in place.
            cacheMap.setLocalPath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // For a registered map this writes every entry, not just this key.
            cacheMap.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get the key, path and anything else
        // the sender added back unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
