/*
 * Holds one track's cache state as plain public fields, whose defaults describe a track the cache
 * does not track.
 */
package com.mivorio.dev614087.app988445;

/**
 * The cache entry of one track: whether it is downloaded, its local file, its state and its
 * stored playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean flagged;
    /**
     * Starts as an empty string rather than null.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * An entry for a track the cache does not track: not downloaded, no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
