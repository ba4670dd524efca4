package com.mivorio.dev614087.app988445;

/**
 * Receives a track-info task's outcome for the item the task was built with.
 */
interface OnResultListener {
	/**
	 * The item has no metadata.
	 */
	void onResult(AudioItem item);

	/**
	 * The item's stream statistics.
	 */
	void onResult(AudioItem item, LoadResult result);

	/**
	 * The lookup failed with the message.
	 */
	void onResult(AudioItem item, String message);
}
