/*
 * Implements MetadataTask's load step for live streams. It replaces the stream URL's path with
 * /7.html on the same host and port, reads that page, strips its tags and parses the comma list
 * into a new LoadResult. Every exception, including a parse failure, is caught by MetadataTask and
 * reported as an error.
 */
package com.mivorio.dev614087.app988445;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the SHOUTcast status page "/7.html" of the stream's host.
 * The page's body holds seven comma-separated fields: current listeners, status (1 = online),
 * peak, max and unique listeners, bitrate, then the song title. A host without that page, such as
 * an Icecast server, fails.
 */
class LiveStreamMetadataTask extends MetadataTask<String> {

	/**
	 * Receives the statistics, or LoadResult.empty() when there are none.
	 */
	interface Listener {
		void onMetadataLoaded(LoadResult result);
	}

	LiveStreamMetadataTask(ItemLoadListener listener) {
		super(null, listener);
	}

	LiveStreamMetadataTask(ItemInfoHandler listener) {
		super(null, listener);
	}

	LiveStreamMetadataTask(AudioItem item, OnResultListener listener) {
		super(item, listener);
	}

	LiveStreamMetadataTask(Listener listener) {
		super(null, listener);
	}

	LiveStreamMetadataTask(MetadataCallback listener) {
		super(null, listener);
	}

	LiveStreamMetadataTask(MetadataTaskDelegate listener) {
		super(null, listener);
	}

	LiveStreamMetadataTask(MetadataHandler listener) {
		super(null, listener);
	}

	@Override
	final LoadResult load(String uri) throws IOException {
		// Returns null rather than throwing, which MetadataTask reports as onEmptyUri or as a null
		// result, depending on the listener.
		if (uri == null || uri.length() == 0) {
			return null;
		}
		URL stream = new URL(uri);
		// getPort is -1 when the stream URL has no port, and the new URL then uses the protocol's
		// default port; the stream's own path and query are dropped.
		HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
				stream.getHost(), stream.getPort(), "/7.html").openConnection();
		try {
			// A SHOUTcast server sends the audio itself to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			// "<html>...<body>12,1,40,100,9,128,Artist - Song</body></html>"
			String[] fields = body.toString("ISO-8859-1").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				throw new IOException("Not a status page");
			}
			LoadResult result = new LoadResult();
			// A non-numeric field throws NumberFormatException, which MetadataTask catches like
			// any other failure.
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.songTitle = fields[6];
			return result;
		} finally {
			connection.disconnect();
		}
	}
}
