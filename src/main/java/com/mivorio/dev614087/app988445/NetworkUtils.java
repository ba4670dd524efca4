/*
 * Two checks on external storage state: reading accepts a mounted or read-only mount, while
 * downloading needs a full mount.
 */
package com.mivorio.dev614087.app988445;

import android.os.Environment;

/**
 * Tells whether the storage that cached tracks live on can be used.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when external storage can be read.
     */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when external storage can be written, so tracks can be downloaded.
     */
    public static boolean canDownload() {
        // A read-only mount fails here even though isStorageReadable accepts it.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
