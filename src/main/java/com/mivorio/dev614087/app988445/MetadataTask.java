/*
 * Holds one listener of any of several interface types and dispatches to it through instanceof
 * checks in a fixed order, so a listener that implements several of them gets only the first
 * matching branch. doInBackground stores the uri and any exception in fields, and a subclass may
 * fill the tag fields through readTags. onPostExecute reads all of these on the main thread once
 * the background step has finished.
 */
package com.mivorio.dev614087.app988445;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it, once and on the main thread, to the
 * listener the task was built with. A cancelled task calls nothing back.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, LoadResult> {

	/**
	 * Receives the tags of an on-demand track. Each is null when the track lacks it or when it
	 * could not be read.
	 */
	interface Listener {
		void onMetadataLoaded(String title, String artist, String album, String year);
	}

	private final AudioItem item;
	/**
	 * Typed Object because the constructors take unrelated interfaces; a value that matches none
	 * of the earlier checks is cast to MetadataHandler.
	 */
	private final Object listener;
	/**
	 * Set only when the source is a String, and null otherwise.
	 */
	private String uri;
	private Exception error;
	private String title;
	private String artist;
	private String album;
	private String year;

	MetadataTask(AudioItem item, Object listener) {
		this.item = item;
		this.listener = listener;
	}

	/**
	 * Reads the metadata of the source. Returns the stream statistics, LoadResult.empty() when
	 * there are none, or null for an empty stream uri.
	 */
	abstract LoadResult load(P source) throws Exception;

	/**
	 * Fills the tags from a retriever whose source is set. Tags carry no stream statistics, so
	 * this returns LoadResult.empty().
	 */
	final LoadResult readTags(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return LoadResult.empty();
	}

	@Override
	protected final LoadResult doInBackground(P... sources) {
		// Only the first source is used, and any further ones are ignored.
		if (sources[0] instanceof String) {
			uri = (String) sources[0];
		}
		try {
			return load(sources[0]);
		} catch (Exception e) {
			// The exception is kept for onPostExecute and replaced by the empty result, so a
			// listener without an error method sees the same result as a load that has no
			// statistics.
			error = e;
			return LoadResult.empty();
		}
	}

	/**
	 * Calls the listener's method for the outcome. A failure goes to the listener's error method
	 * where it has one, and otherwise arrives as the empty result with null tags.
	 */
	@Override
	protected final void onPostExecute(LoadResult result) {
		if (listener instanceof ItemLoadListener) {
			ItemLoadListener l = (ItemLoadListener) listener;
			// Checked before the null result, so a failure is never reported as onEmptyUri.
			if (error != null) {
				l.onException(error);
			} else if (result == null) {
				l.onEmptyUri();
			} else {
				l.onResult(result);
			}
		} else if (listener instanceof ItemInfoHandler) {
			((ItemInfoHandler) listener).onResult(title, uri, album, artist, year, result, null,
					error != null ? error.toString() : null);
		} else if (listener instanceof OnResultListener) {
			OnResultListener l = (OnResultListener) listener;
			if (error != null) {
				l.onResult(item, error.toString());
			} else if (result == null || result == LoadResult.empty()) {
				l.onResult(item);
			} else {
				l.onResult(item, result);
			}
		} else if (listener instanceof Listener) {
			((Listener) listener).onMetadataLoaded(title, artist, album, year);
		} else if (listener instanceof LiveStreamMetadataTask.Listener) {
			((LiveStreamMetadataTask.Listener) listener).onMetadataLoaded(result);
		} else if (listener instanceof MetadataCallback) {
			((MetadataCallback) listener).onExecute(result);
		} else if (listener instanceof MetadataTaskDelegate) {
			MetadataTaskDelegate l = (MetadataTaskDelegate) listener;
			if (error != null) {
				// uri is null here when the source was not a String.
				l.onError(uri, error);
			} else {
				l.onLoaded(uri, result);
			}
		} else {
			((MetadataHandler) listener).onMetadataAvailable(result);
		}
	}
}
