/*
 * Drives the per-screen PlaylistManager services through their start intents and checks the
 * broadcasts, current playlist and saved status they leave behind. It also exercises Playlist
 * building, podcast expansion, shuffling and advancing directly. run builds a screen's action and
 * broadcast names from one prefix, listens on LocalBroadcastManager, starts the service and idles
 * the main looper until the first broadcast arrives; load wraps it for LOAD. The manager classes
 * keep the current playlist in static state, so each test sets or clears it before the step that
 * reads it.
 */
package com.mivorio.dev614087.app988445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extras carry no screen name, unlike actions and broadcasts; for example FILENAME becomes
	 * "...PlaylistManager.extra.FILENAME" for every screen.
	 */
	private static final String EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the manager with the intent as a screen does and returns the first broadcast its
	 * worker thread sends.
	 */
	private Intent run(Class<? extends Service> manager, String screen, String action, Intent intent,
			String broadcast) throws InterruptedException {
		// For screen "Audio546585" this gives
		// "com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.", so the broadcast wanted
		// becomes "...PlaylistManager.broadcast.PLAYLIST_LOADED".
		String prefix = "com.mivorio.dev614087.app988445." + screen + ".PlaylistManager.";
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(prefix + "broadcast." + broadcast);
		// ERROR and PLAYLIST_NOT_LOADED are accepted too, so a failing run returns its failure
		// broadcast at once instead of waiting out the loop; callers check the action.
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent received1) {
				// LocalBroadcastManager delivers on the main looper, so this list is filled only
				// during the idle() calls below, on the test thread.
				received.add(received1);
			}
		}, filter);
		intent.setAction(prefix + "action." + action);
		// The manager works on its own thread, so no broadcast exists yet when startCommand
		// returns.
		Robolectric.buildService(manager, intent).create().startCommand(0, 1);
		// Polls at most 1000 times 10 ms, about ten seconds; each idle() lets broadcasts queued on
		// the main looper reach the receiver.
		for (int i = 0; i < 1000 && received.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("no broadcast", received.isEmpty());
		// Only the first broadcast counts; any that arrive later are left in the list unread.
		return received.get(0);
	}

	private Intent load(Class<? extends Service> manager, String screen, String filename, long maxAge)
			throws InterruptedException {
		Intent intent = new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return run(manager, screen, "LOAD", intent, "PLAYLIST_LOADED");
	}

	/** A playlist built from a screen's arrays, with no expandable entry. */
	private Playlist build587() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = "com.mivorio.dev614087.app988445.Audio546587";
		builder.title = "Audio546587/playlist_988445_614087_546587";
		return builder.addTracks(app, R.array.Audio546587_track_files, R.array.Audio546587_track_titles,
				R.array.Audio546587_track_descriptions, R.array.Audio546587_track_types).build();
	}

	@Test
	public void expandBuildsFromArraysSavesAndLoadsBackFresh() throws Exception {
		// The skeleton has only an id and title; EXPAND fills in tracks from the array resource
		// ids in the extras.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.id = "com.mivorio.dev614087.app988445.Audio546587";
		skeleton.title = "Audio546587/playlist_988445_614087_546587";
		// EXPAND works on the manager's static current playlist, so it must be in place before the
		// service starts.
		Audio546587_PlaylistManager.setCurrentPlaylist(skeleton.build());
		Intent expand = new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio546587_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio546587_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio546587_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio546587_track_types)
				.putExtra(EXTRA + "FILENAME", "Audio546587_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		Intent expanded = run(Audio546587_PlaylistManager.class, "Audio546587", "EXPAND", expand, "PLAYLIST_EXPANDED");
		assertTrue(expanded.getAction().endsWith("PLAYLIST_EXPANDED"));
		Playlist playlist = Audio546587_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, playlist.size());
		// The folder is the part of the title before the slash, "Audio546587" from
		// "Audio546587/playlist_988445_614087_546587".
		assertEquals("Audio546587", playlist.folder);
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(1).isCacheable());
		assertTrue(playlist.getItem(2).type.isLiveStream());
		// Saving finishes after the EXPANDED broadcast, so the status is polled for up to about
		// five seconds.
		for (int i = 0; i < 500 && Audio546587_PlaylistManager.readStatus(app) != PlaylistStatus.SAVED; i++) {
			Thread.sleep(10);
		}
		assertEquals(PlaylistStatus.SAVED, Audio546587_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath("Audio546587_playlist.json").isFile());

		// Cleared so the playlist checked next can only have come from the saved file.
		Audio546587_PlaylistManager.setCurrentPlaylist(null);
		// 86400000 ms is one day, so the file written a moment ago is well within its maximum age.
		Intent loaded = load(Audio546587_PlaylistManager.class, "Audio546587", "Audio546587_playlist.json", 86400000L);
		assertTrue(loaded.getAction().endsWith("PLAYLIST_LOADED"));
		assertEquals(PlaylistStatus.FRESH, Audio546587_PlaylistManager.readStatus(app));
		// The loaded playlist is a new object, so it is compared with matches rather than by
		// identity.
		assertTrue(playlist.matches(Audio546587_PlaylistManager.getCurrentPlaylist()));
		assertEquals("Audio546587", Audio546587_PlaylistManager.getCurrentPlaylist().folder);
	}

	@Test
	public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
		// Written straight through PlaylistLoader, without any manager.
		new Playlist.PlaylistLoader(build587()).save(app, "old.json");
		// Waits 20 ms so the file is older than the 5 ms maximum age passed next, which makes it
		// STALE.
		Thread.sleep(20);
		Intent stale = load(Audio546585_PlaylistManager.class, "Audio546585", "old.json", 5L);
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		Intent missing = load(Audio546585_PlaylistManager.class, "Audio546585", "missing.json", 0L);
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
		// A truncated JSON document, so parsing fails and the load reports ERROR_LOADING instead
		// of NOT_FOUND.
		OutputStream out = new FileOutputStream(app.getFileStreamPath("broken.json"));
		out.write("{\"tracks\":".getBytes("UTF-8"));
		out.close();
		Intent broken = load(Audio546585_PlaylistManager.class, "Audio546585", "broken.json", 0L);
		assertTrue(broken.getAction().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio546585_PlaylistManager.readStatus(app));
	}

	@Test
	public void podcastEntryExpandsIntoTheFeedsEpisodes() throws Exception {
		// Audio546443's arrays hold an expandable entry; Audio546587's, used by build587, hold
		// none.
		assertTrue(Playlist.isExpandable(app, R.array.Audio546443_track_types, R.array.Audio546443_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio546587_track_types, R.array.Audio546587_track_files));
		// Port 0 lets the system pick a free port, so the base URL is read back from the server
		// after it starts.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = ("<rss><channel><title>Show</title>"
					+ "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
					+ "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The podcast entry is replaced by its two feed items, so one asset plus two episodes
			// gives the three tracks asserted next.
			Playlist playlist = new Playlist.PlaylistExpander("id", "Audio546443/p").addTracks(
					new String[] {"tone.wav", base + "/feed.xml"}, new String[] {"Tone", "Feed"},
					new String[] {"", ""}, new String[] {"asset", "podcast"}).build();
			assertEquals(3, playlist.size());
			// Episode one sits at index 1, with title and description from its feed item; episode
			// two has no description.
			assertEquals("One", playlist.getItem(1).title);
			assertEquals("First", playlist.getItem(1).description);
			assertEquals("http://127.0.0.1/2.mp3", playlist.getUri(2));
			assertSame(AudioItem.Type.FILE, playlist.getItem(2).type);
			// No context serves /none.xml, so the server answers 404 and build returns null for
			// the whole playlist.
			assertNull(new Playlist.PlaylistExpander("id", "t").addTracks(new String[] {base + "/none.xml"},
					new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
		} finally {
			// Stops at once, even when an assertion above failed.
			server.stop(0);
		}
	}

	@Test
	public void shuffleKeepsTheCurrentTrackCurrent() {
		Playlist playlist = build587();
		// Track 1 is made current so each shuffle must keep that same object current, wherever it
		// moves.
		playlist.setCurrentIndex(1);
		AudioItem current = playlist.getCurrentItem();
		for (int i = 0; i < 10; i++) {
			playlist.shuffle();
			assertSame(current, playlist.getCurrentItem());
		}
		// Advancing from the last of three tracks wraps to index 0 and still leaves a current
		// item.
		playlist.setCurrentIndex(2);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		assertNotNull(playlist.getCurrentItem());
	}
}
