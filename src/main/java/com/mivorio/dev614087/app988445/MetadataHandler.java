/*
 * The fallback listener: MetadataTask casts to it when no other type matches.
 */
package com.mivorio.dev614087.app988445;

/**
 * Receives a track-info task's LoadResult, or null for an empty stream uri.
 */
interface MetadataHandler {
	void onMetadataAvailable(LoadResult data);
}
