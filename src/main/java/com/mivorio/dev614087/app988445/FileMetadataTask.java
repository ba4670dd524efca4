/*
 * Supplies MetadataTask's load step for on-demand tracks: it points a MediaMetadataRetriever at
 * the uri and lets readTags fill the task's tag fields. Each constructor only chooses which
 * listener type the base class calls back.
 */
package com.mivorio.dev614087.app988445;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of an on-demand track by its uri: a remote URL or a local path.
 */
class FileMetadataTask extends MetadataTask<String> {

	FileMetadataTask(ItemLoadListener listener) {
		super(null, listener);
	}

	FileMetadataTask(ItemInfoHandler listener) {
		super(null, listener);
	}

	/**
	 * The only constructor that keeps an item, which OnResultListener's callbacks receive.
	 */
	FileMetadataTask(AudioItem item, OnResultListener listener) {
		super(item, listener);
	}

	FileMetadataTask(Listener listener) {
		super(null, listener);
	}

	FileMetadataTask(MetadataCallback listener) {
		super(null, listener);
	}

	FileMetadataTask(MetadataDelegate listener) {
		super(null, listener);
	}

	FileMetadataTask(MetadataHandler listener) {
		super(null, listener);
	}

	@Override
	final LoadResult load(String uri) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// http and https uris use the overload that takes request headers, here an empty map;
			// every other uri is passed as a path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} finally {
			// Runs in finally, so the retriever is released even when setDataSource throws.
			retriever.release();
		}
	}
}
