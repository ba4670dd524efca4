/*
 * Holds tracks in a list with a current index, plus the fields that identify the playlist. The
 * constructor is private, so instances come from two nested helpers: PlaylistLoader round-trips a
 * playlist through a private JSON file, and PlaylistExpander builds one from parallel resource
 * arrays, fetching RSS feeds for podcast entries. Both helpers keep a LoaderState that the main
 * thread may set to CANCELLED while a worker runs them, and their setState never leaves CANCELLED.
 * Navigation wraps around the ends and does nothing on an empty list, and index lookups return
 * null instead of throwing.
 */
package com.mivorio.dev614087.app988445;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio tracks with a current track, owned by one screen.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL
	}

	/**
	 * The track type of an entry that is replaced by the episodes of the RSS feed at its URL.
	 */
	private static final String TYPE_PODCAST = "podcast";

	/**
	 * The class name of the owning screen.
	 */
	String id;
	/**
	 * The identity string, for example "Audio546443/playlist_988445_614087_546443".
	 */
	String title;
	/**
	 * The asset folder of the asset tracks; null means the asset root.
	 */
	String folder;
	String description;
	String author;
	String artwork;
	String category;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Not written by save nor restored by createPlaylist, so a loaded playlist starts at Stopped.
	 */
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Owned by this instance and reordered in place by shuffle.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; setCurrentIndex stores any value unchecked, so getCurrentItem
	 * returns null for an out-of-range index.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	public final int size() {
		return items.size();
	}

	/**
	 * Returns the item at the index, or null when the index is not valid.
	 */
	public final AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * Returns the uri of the item at the index, or null when the index is not valid.
	 */
	public final String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Returns the index of the current track, or -1 when there is none.
	 */
	public final int getCurrentIndex() {
		return currentIndex;
	}

	public final void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public final AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public final boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public final boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * Returns the first index of an item that is the same as the given one, or -1.
	 */
	public final int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses AudioItem.areSame, so a different instance describing the same track still
			// matches.
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first index of an item with the given uri, or -1.
	 */
	public final int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
			// uri is null.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes the next track current, wrapping around after the last one.
	 */
	public final void advance(AdvanceReason reason) {
		if (!items.isEmpty()) {
			// With 3 items, 2 goes to 0 and -1 (no current track) also goes to 0; the reason
			// argument is not used.
			currentIndex = (currentIndex + 1) % items.size();
		}
	}

	/**
	 * Makes the previous track current, wrapping around before the first one.
	 */
	public final void previous() {
		if (!items.isEmpty()) {
			// Adding size before subtracting keeps the value non-negative: with 3 items, 0 becomes
			// (0+3-1)%3 = 2 and -1 becomes (-1+3-1)%3 = 1.
			currentIndex = (currentIndex + items.size() - 1) % items.size();
		}
	}

	/**
	 * Puts the tracks in random order; the current track stays current.
	 */
	public final void shuffle() {
		// Captured first, because after shuffling currentIndex would point at whichever item
		// landed there.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			// List.indexOf returns the first item equal to current; with no current track the
			// index is left as it was.
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Whether the other is the same logical playlist: the same id and title.
	 */
	public final boolean isSamePlaylist(Playlist other) {
		// Two playlists with null id and null title count as the same, since TextUtils.equals
		// treats nulls as equal.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
	}

	/**
	 * Whether the other is this playlist, or the same playlist with the same tracks in the same
	 * order.
	 */
	public final boolean matches(Playlist other) {
		if (other == this) {
			return true;
		}
		// Identity and length are settled before the loop, so the loop never indexes past the end
		// of either list.
		if (!isSamePlaylist(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the other has the same tracks in the same order, as {@link #matches(Playlist)}.
	 */
	public final boolean hasSameOrder(Playlist other) {
		return matches(other);
	}

	/**
	 * Called once before playlists are compared; nothing needs preparing.
	 */
	static void ensureInitialized() {
	}

	/**
	 * Whether the track arrays hold an entry that is expanded in the background, that is a
	 * podcast feed.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Only indexes present in both arrays are examined; files serves just to bound the loop.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// Case is ignored, so "Podcast" counts too.
			if (TYPE_PODCAST.equalsIgnoreCase(types[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's private storage.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Set to CANCELLED from the main thread; checked between steps.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the loaded playlist was saved, in milliseconds.
		 */
		long timestamp;

		/**
		 * createPlaylist reads json, which only load fills, and save reads playlist, which only
		 * the second constructor fills.
		 */
		private Playlist playlist;
		private JSONObject json;

		/**
		 * Creates a loader for loading a playlist.
		 */
		public PlaylistLoader() {
		}

		/**
		 * Creates a loader for saving the playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			// Held rather than copied, so save writes the playlist as it is when save runs.
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException, a
		 * broken one IOException.
		 */
		public final void load(Context context, String filename) throws IOException {
			// Has no effect if the loader was already cancelled.
			setState(LoaderState.RUNNING);
			try {
				// readText closes the file stream even when reading fails.
				String text = readText(context.openFileInput(filename));
				// A cancel during reading returns before parsing, leaving json null and state
				// CANCELLED, so callers check isCancelled before createPlaylist.
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(text);
				// A file without a timestamp key falls back to the file's last-modified time.
				timestamp = json.optLong("timestamp", context.getFileStreamPath(filename).lastModified());
				setState(LoaderState.DONE);
			} catch (IOException e) {
				// FileNotFoundException is an IOException, so a missing file also ends FAILED and
				// is rethrown unchanged.
				setState(LoaderState.FAILED);
				throw e;
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				// Wrapped so callers handle a single exception type.
				throw new IOException(e);
			}
		}

		/**
		 * Creates the playlist from the loaded file.
		 */
		public final Playlist createPlaylist(Context context) throws IOException {
			try {
				// getJSONArray, getString and getInt throw when a key is missing, so a file
				// lacking tracks, a track uri or type, either mode or currentIndex fails as a
				// whole; the optString fields may be absent.
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// valueOf throws IllegalArgumentException for an unknown type name, which the
					// catch below turns into IOException.
					AudioItem item = new AudioItem(track.optString("title", null), track.getString("uri"),
							track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.folder = json.optString("folder", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.artwork = json.optString("artwork", null);
				result.category = json.optString("category", null);
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// Restored as saved, without a check against the track count.
				result.currentIndex = json.getInt("currentIndex");
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist, in its current order, with the time of saving.
		 */
		public final void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				JSONArray tracks = new JSONArray();
				// Items are written in their current order, so a shuffled order survives a save
				// and load.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
							.put("description", item.description).put("type", item.type.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				// The save time is stored here, and load prefers it to the file's date.
				JSONObject result = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
						.put("description", playlist.description).put("author", playlist.author)
						.put("artwork", playlist.artwork).put("category", playlist.category)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				// MODE_PRIVATE replaces any existing file of this name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					// UTF-8 matches the decoding that readText uses on load.
					out.write(result.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// Only JSONException is caught below; an IOException from opening or writing
				// propagates with the state left at RUNNING.
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		public final boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public final boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public final boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public final boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/**
		 * Sets the state unless the loader has been cancelled.
		 */
		private void setState(LoaderState newState) {
			// Makes CANCELLED final, so a worker that finishes after a cancel cannot overwrite it
			// with DONE or FAILED.
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}
	}

	/**
	 * Builds a playlist from the track arrays; a podcast entry is replaced by the episodes of
	 * the feed at its URL.
	 */
	public static class PlaylistExpander {

		/**
		 * Set by the caller before build, which copies them onto the new playlist.
		 */
		String id;
		String title;
		String description;
		String author;
		String artwork;
		String category;
		ExpandMode expandMode;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Grows across addTracks calls; build copies it, so later additions do not reach an
		 * already built playlist.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Set to CANCELLED from the main thread; checked between entries.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * Creates a builder; the screen sets its id and title.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four parallel string arrays.
		 */
		public final PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			// The arrays are parallel: entry i of each describes the same track.
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds one track per entry of the parallel arrays; a podcast entry adds the episodes of its
		 * feed. If a feed cannot be read, the expansion has failed and build returns null.
		 */
		public final PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// Each call sets RUNNING again, unless a cancel came first.
			setState(PlaylistLoader.LoaderState.RUNNING);
			// The loop is bounded by files alone, so a shorter titles, descriptions or types array
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String type = types[i];
				if (TYPE_PODCAST.equalsIgnoreCase(type)) {
					try {
						addEpisodes(files[i]);
					} catch (IOException | XmlPullParserException e) {
						// Tracks added from earlier entries stay in items, but FAILED makes build
						// return null.
						e.printStackTrace();
						setState(PlaylistLoader.LoaderState.FAILED);
						return this;
					}
				} else {
					// parseType decides per entry whether this is an asset, a remote file or a
					// live stream.
					items.add(new AudioItem(titles[i], files[i], descriptions[i], parseType(type, files[i])));
				}
			}
			// After a cancel the state stays CANCELLED; build still returns the tracks added so
			// far, since it rejects only FAILED.
			setState(PlaylistLoader.LoaderState.DONE);
			return this;
		}

		/**
		 * Returns the playlist, or null when expanding it failed. Its folder is the part of the
		 * title before the last '/'.
		 */
		public final Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			Playlist result = new Playlist(new ArrayList<AudioItem>(items));
			result.id = id;
			result.title = title;
			// The example title "Audio546443/playlist_988445_614087_546443" gives folder
			// "Audio546443"; a title with no '/', or whose only '/' is its first character, leaves
			// folder null.
			if (title != null && title.lastIndexOf('/') > 0) {
				result.folder = title.substring(0, title.lastIndexOf('/'));
			}
			result.description = description;
			result.author = author;
			result.artwork = artwork;
			result.category = category;
			result.shuffleMode = shuffleMode;
			result.repeatMode = repeatMode;
			return result;
		}

		public final void cancel() {
			// Written directly rather than through setState so it always takes effect; the worker
			// sees it at its next isCancelled check.
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public final boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public final boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public final boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private void setState(PlaylistLoader.LoaderState newState) {
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Maps a track type ("asset", "file"/"url", "stream"/"live"/"shoutcast"); an unknown type
		 * follows the uri: an http(s) URL is a file, anything else an asset.
		 */
		private static AudioItem.Type parseType(String type, String uri) {
			if ("asset".equalsIgnoreCase(type)) {
				return AudioItem.Type.ASSET;
			} else if ("file".equalsIgnoreCase(type) || "url".equalsIgnoreCase(type)) {
				return AudioItem.Type.FILE;
			} else if ("stream".equalsIgnoreCase(type) || "live".equalsIgnoreCase(type)
					|| "shoutcast".equalsIgnoreCase(type)) {
				return AudioItem.Type.LIVE_STREAM;
			}
			return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))
					? AudioItem.Type.FILE : AudioItem.Type.ASSET;
		}

		/**
		 * Adds one remote file track per RSS item with an enclosure: its title, description and
		 * enclosure URL.
		 */
		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				// Any status other than 200 is thrown as IOException, which addTracks turns into
				// FAILED.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(connection.getInputStream(), null);
				// Non-null only between an item's start and end tags.
				AudioItem episode = null;
				// The cancel check also runs inside a feed, so a cancel stops the parse at the
				// next event.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
						event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						episode = new AudioItem(null, null, null, AudioItem.Type.FILE);
					} else if (event == XmlPullParser.START_TAG && episode != null) {
						if ("title".equals(name)) {
							// nextText consumes through the matching end tag, so the next event
							// follows the closing title tag.
							episode.title = parser.nextText();
						} else if ("description".equals(name)) {
							episode.description = parser.nextText();
						} else if ("enclosure".equals(name)) {
							// If an item has several enclosures, the last one's url wins.
							episode.uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						// Items without an enclosure url are dropped.
						if (episode.uri != null) {
							items.add(episode);
						}
						episode = null;
					}
				}
			} finally {
				// Runs on success, on parse failures and on HTTP errors alike.
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads a stream into a UTF-8 string and closes it.
	 */
	private static String readText(InputStream in) throws IOException {
		try {
			// The whole stream is buffered before decoding, so a multi-byte character split across
			// two reads still decodes correctly.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
