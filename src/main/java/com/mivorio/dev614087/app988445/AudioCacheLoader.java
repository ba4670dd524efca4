/*
 * Runs on the IntentService worker thread, one request at a time. Each outcome is a separate
 * broadcast action, BROADCAST_PREFIX plus the result name, so a listener registers one action per
 * outcome it cares about.
 */
package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache index file from the app's files into a new map, registers the map with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * file name and the request's merge flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app988445.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev614087.app988445.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app988445.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final File file = getFileStreamPath(filename);
        // Starts as ERROR so that an IOException leaves it unchanged. A missing file gets its own
        // result, separate from a read failure.
        String result = "ERROR";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // The map is registered only after a complete load. A failed load calls nothing,
                // so any map already registered under that name is untouched.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // A receiver's filter must list the default category, or it will not match this intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is only echoed back to the listener.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
