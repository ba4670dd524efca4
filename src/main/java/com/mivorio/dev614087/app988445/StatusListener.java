/*
 * Callback for cache changes, given the entry key and its new state.
 */
package com.mivorio.dev614087.app988445;

/**
 * Told whenever a cache entry changes, with the entry's key and its state at that point.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
