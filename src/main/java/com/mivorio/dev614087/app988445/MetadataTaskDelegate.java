/*
 * Callback for a uri's metadata lookup, told either its result or the failure that ended it.
 */
package com.mivorio.dev614087.app988445;

/**
 * Receives a track-info task's result, or the error that ended it, with the uri looked up.
 */
interface MetadataTaskDelegate {
	void onLoaded(String uri, LoadResult result);

	void onError(String uri, Throwable error);
}
