package com.mivorio.dev614087.app988445;

/**
 * The offline audio cache as the screens hold it while bound; AudioCacheService implements it.
 */
public interface AudioCacheApi {
}
