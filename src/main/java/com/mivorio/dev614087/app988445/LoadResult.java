/*
 * A plain holder that LiveStreamMetadataTask fills field by field; one shared EMPTY instance marks
 * a result that has no statistics.
 */
package com.mivorio.dev614087.app988445;

/**
 * The statistics of a live stream's server, as the stream's status page reports them.
 */
public class LoadResult {

	/**
	 * Shared by every caller of empty(), so a write to its fields would show in all of them.
	 */
	private static final LoadResult EMPTY = new LoadResult();

	/**
	 * Non-zero when the stream is online.
	 */
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	/**
	 * Returns the title of the song now playing, or "" when there is none.
	 */
	public final String getSongTitle() {
		return songTitle;
	}

	/**
	 * Returns the one result that means "no statistics". Callers compare it by identity.
	 */
	static LoadResult empty() {
		return EMPTY;
	}
}
