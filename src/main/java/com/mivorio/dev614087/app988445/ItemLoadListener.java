/*
 * MetadataTask calls exactly one of these methods, and calls onException whenever an error
 * occurred.
 */
package com.mivorio.dev614087.app988445;

/**
 * Receives the outcome of a track-info task: its result, an empty stream uri, or the exception
 * that ended the lookup.
 */
interface ItemLoadListener {
	void onResult(LoadResult result);

	void onEmptyUri();

	void onException(Exception e);
}
