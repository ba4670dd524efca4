/*
 * Tests the metadata tasks: a live-stream task that reads a status page from the stream's host and
 * reports listener counts and the song title, and an asset task that reads file tags. Results
 * reach listeners only on the main looper, so each test waits on the task and then idles that
 * looper. A cancel made before that idle suppresses the callback.
 */
package com.mivorio.dev614087.app988445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	private HttpServer server;
	private String streamUri;
	private final List<Object> results = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port; the server starts with no pages, so the status page exists
		// only when a test adds it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void serveStatusPage() {
		server.createContext("/7.html", exchange -> {
			// The first six comma fields become the listener counts and bitrate; everything after
			// the sixth comma, commas included, is the song title.
			byte[] body = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** Waits for the task's background work, then runs its callback on the main looper. */
	private void finish(MetadataTask task) throws Exception {
		// get blocks until the background work ends; the callback is then posted to the main
		// looper, which idle runs.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LiveStreamMetadataTask streamTask() {
		return new LiveStreamMetadataTask(new LiveStreamMetadataTask.Listener() {
			@Override
			public void onMetadataLoaded(LoadResult result) {
				// Fails the test if the callback runs anywhere but the main thread.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				results.add(result);
			}
		});
	}

	@Test
	public void liveStreamReadsStatusPageOfStreamHost() throws Exception {
		serveStatusPage();
		LiveStreamMetadataTask task = streamTask();
		task.execute(new String[] {streamUri});
		finish(task);

		assertEquals(1, results.size());
		LoadResult r = (LoadResult) results.get(0);
		assertEquals("12 1 40 100 9 128", r.currentListeners + " " + r.online + " " + r.peakListeners + " "
				+ r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate);
		assertEquals("Artist - Song, Live", r.getSongTitle());
	}

	@Test
	public void serverWithoutStatusPageGivesEmptyResult() throws Exception {
		LiveStreamMetadataTask task = streamTask();
		task.execute(new String[] {streamUri});
		finish(task);

		assertEquals(1, results.size());
		// With no status page served, the listener gets the shared empty result, the very same
		// instance.
		assertSame(LoadResult.empty(), results.get(0));
	}

	@Test
	public void assetTrackTagsComeBack() throws Exception {
		// An empty temporary file; the fake retriever answers from tags registered for its exact
		// descriptor, offset and length.
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		AssetFileDescriptor fd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		AssetMetadataTask task = new AssetMetadataTask(new MetadataTask.Listener() {
			@Override
			public void onMetadataLoaded(String title, String artist, String album, String year) {
				results.add(title + "/" + artist + "/" + album + "/" + year);
			}
		});
		task.execute(new AssetFileDescriptor[] {fd});
		finish(task);

		assertEquals("[Tune/Band/Record/1999]", results.toString());
		// The task closes the descriptor it was given once it has read it.
		assertFalse(fd.getFileDescriptor().valid());
	}

	@Test
	public void cancelledTaskCallsNothingBack() throws Exception {
		serveStatusPage();
		LiveStreamMetadataTask task = new LiveStreamMetadataTask(new MetadataHandler() {
			@Override
			public void onMetadataAvailable(LoadResult data) {
				results.add(data);
			}
		});
		task.execute(new String[] {streamUri});
		task.get();
		// The result is already posted to the main thread when the screen cancels.
		task.cancel(true);
		// Idling now would run the posted result, yet the cancelled task delivers nothing.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(results.isEmpty());
	}
}
