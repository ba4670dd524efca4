/*
 * Feeds an asset's byte range to MediaMetadataRetriever and hands the retriever to the inherited
 * readTags. The constructors only forward the listener, and the item only in the OnResultListener
 * form.
 */
package com.mivorio.dev614087.app988445;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track through its file descriptor, and closes the descriptor.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	AssetMetadataTask(ItemLoadListener listener) {
		super(null, listener);
	}

	AssetMetadataTask(ItemInfoHandler listener) {
		super(null, listener);
	}

	AssetMetadataTask(AudioItem item, OnResultListener listener) {
		super(item, listener);
	}

	AssetMetadataTask(Listener listener) {
		super(null, listener);
	}

	AssetMetadataTask(MetadataCallback listener) {
		super(null, listener);
	}

	AssetMetadataTask(MetadataDelegate listener) {
		super(null, listener);
	}

	AssetMetadataTask(MetadataHandler listener) {
		super(null, listener);
	}

	@Override
	final LoadResult load(AssetFileDescriptor fd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are needed because an asset descriptor points into a larger file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} finally {
			// This runs even when setDataSource or readTags throws, so fd is always closed and
			// unusable afterwards.
			retriever.release();
			fd.close();
		}
	}
}
