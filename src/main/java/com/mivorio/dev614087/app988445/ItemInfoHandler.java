/*
 * The single callback through which MetadataTask passes every field it collected; that task always
 * passes null for description.
 */
package com.mivorio.dev614087.app988445;

/**
 * Receives a track-info task's outcome in one call: the tags of an on-demand track (null when
 * absent), the uri looked up, a stream's statistics, and an error message or null.
 */
interface ItemInfoHandler {
	void onResult(String title, String url, String album, String artist, String year, LoadResult result,
			String description, String error);
}
