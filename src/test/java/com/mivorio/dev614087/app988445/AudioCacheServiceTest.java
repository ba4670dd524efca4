/*
 * Drives the audio cache service end to end against a local HTTP server. Screens' requests go in
 * as started intents, pump runs the intent services they trigger in order, and status and error
 * broadcasts are collected for each test to check. Downloads land in the app's audio_cache folder,
 * the index is saved on destroy and reloaded on bind, and a text/html answer fails. The registered
 * cache map is static shared state, so it is cleared after each test to keep runs independent.
 */
package com.mivorio.dev614087.app988445;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.mivorio.dev614087.app988445.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every status and error broadcast heard, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Storage is reported as mounted; one test unmounts it to get a request that starts no
        // download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Async tasks run inline on the calling thread, so their work is finished before pump
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path answers with 3000 zero bytes, the length the download tests expect on
            // disk.
            final byte[] body = new byte[3000];
            // Only a path ending in .html is served as text/html, which the service must reject.
            final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        // A filter must list every category an intent carries for the intent to match, so the
        // default category is added to let such intents through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        bind();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Runs the services the shutdown started, such as the index save that the restart test
        // relies on.
        pump();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A null map clears the static registration, so the next test loads its cache afresh.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server.stop(0);
    }

    /** Creates and binds the service, then does what each screen's cacheConnection does. */
    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder holds a reference to the service; going through it matches what the screens
        // get from onBind.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
        service.setCurrentFile("audio_cache.dat");
        service.mergeCache("Audio546443_cache.dat");
        pump();
    }

    /** Runs the started services one by one as the system would, delivering local broadcasts in between. */
    private void pump() {
        shadowOf(getMainLooper()).idle();
        // Each started intent is taken in order and the main looper is idled after it, so
        // broadcasts from one service reach their receivers before the next service runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            final String name = intent.getComponent().getClassName();
            // Known intent services are built and their onHandleIntent is called directly, which
            // runs their work synchronously on this thread.
            if (name.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheUpdater.class.getName()))
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            else {
                // Any other intent, such as the target of a pending intent, is recorded and
                // delivered to the bound service as a start command.
                started.add(intent);
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Sends the service a request for a track as the screens do when not bound. */
    private String start(String action, String path) {
        final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        final Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        app.startService(intent);
        pump();
        return uri;
    }

    /** The states broadcast for uri, each repeat left out. */
    private List<String> statuses(String uri) {
        final List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            final String state = intent.getStringExtra(P + "extra.STATUS");
            // Only consecutive repeats are dropped: QUEUED, QUEUED, DOWNLOADING, DOWNLOADED yields
            // QUEUED, DOWNLOADING, DOWNLOADED, while a state that comes back later is kept again.
            if (uri.equals(intent.getStringExtra(P + "extra.FILE")) && state != null
                    && (states.isEmpty() || !state.equals(states.get(states.size() - 1))))
                states.add(state);
        }
        return states;
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedIntoTheCacheDir() {
        final String uri = start("DOWNLOAD", "/track.mp3");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        final File file = new File(service.getCachedPath(uri));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(3000, file.length());
    }

    @Test
    public void overwriteDownloadReplacesTheCachedFile() throws IOException {
        final String uri = start("DOWNLOAD", "/track.mp3");
        final File file = new File(service.getCachedPath(uri));
        // The cached file is cut to one byte, so a real replacement shows up as 3000 bytes again.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // With true as the second argument, the download runs even though the track is already
        // cached.
        service.enqueueDownload(uri, true, false, null);
        pump();
        assertEquals(3000, file.length());
    }

    @Test
    public void requestsThatStartNoDownloadDropTheForegroundNotification() {
        final String uri = start("DOWNLOAD", "/track.mp3");
        // The second request finds the track READY and starts no download; the foreground
        // notification must still be dropped.
        start("DOWNLOAD", "/track.mp3");
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start("DOWNLOAD", "/other.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelIntentsAreNoDownloadRequests() {
        // A cancel intent that names no file is handled on its own first, and it must not start or
        // disturb any download.
        final Intent bare = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, bare).create().startCommand(0, 1).get().onHandleIntent(bare);
        final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        service.enqueueDownload(uri, false, false, null);
        service.cancelDownload(uri);
        pump();
        // The enqueued track still ends DOWNLOADED after the enqueue and cancel calls are pumped.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    }

    @Test
    public void indexSavedAndLoadedAfterRestartStillHasTheDownload() {
        final String uri = start("DOWNLOAD", "/track.mp3");
        final String path = service.getCachedPath(uri);
        // Destroy followed by pump saves the index, as happens when the process ends.
        controller.destroy();
        pump();
        // A new process starts without registered maps.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Binding again reloads the saved index, which must keep the same file name and state.
        bind();
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCacheItem(uri).fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    }

    @Test
    public void htmlAnswerEndsInError() {
        final String uri = start("DOWNLOAD", "/page.html");
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        // The error broadcast is the last one heard, and it carries the track's URI and a message.
        final Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // No partial file is left where the track would have been cached.
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        final String uri = start("DOWNLOAD", "/track.mp3");
        final File file = new File(service.getCachedPath(uri));
        assertTrue(file.exists());
        start("DELETE", "/track.mp3");
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void autoplayDownloadSendsItsPendingIntentWhenDone() {
        final Intent play = new Intent("PLAY", null, app, AudioCacheService.class);
        // The PLAY pending intent targets this service, so pump routes it to started rather than
        // to an intent service.
        service.enqueueDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3", false, true,
                PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        pump();
        assertEquals("PLAY", started.get(started.size() - 1).getAction());
    }
}
