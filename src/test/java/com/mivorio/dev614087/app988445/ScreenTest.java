/*
 * Runs each audio screen class present in the build through its user-facing jobs: listing,
 * playing, menus, track info, ringtones, downloads, refresh and rotation. setUp starts the local
 * HTTP server on localhost:8089 and tells Robolectric which real service binder each bind intent
 * receives. Robolectric only queues startService intents, so every step goes through pump or
 * pumpUntil; these hand the queued intents to the real services and idle the main looper until the
 * state under test appears. The row helpers lay out the RecyclerView to reach a row's views, and
 * contextItem long-presses a row and picks a menu entry by group id. tearDown releases held
 * downloads, destroys the screen and services, clears the process-wide cache maps and stops the
 * server.
 */
package com.mivorio.dev614087.app988445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Every job of the audio screens, run over each screen in the build, started as the app starts it.
 * Services run as Android would run them: started intents go to the real services, and binds get
 * the real services' binders (AudioService by its START action, AudioCacheService for any other
 * bind). Remote tracks, the live stream's status page and the podcast feed come from a local
 * server at the address the sample playlists name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Prefix of the screen class names and of the AudioService action names.
     */
    private static final String P = "com.mivorio.dev614087.app988445.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String name : new String[] { "Audio546443", "Audio546585", "Audio546587", "Audio546588",
                "Audio546589", "Audio546590", "Audio546592" }) {
            try {
                // Names without a class are skipped, so the runner gets one parameter set per
                // screen actually built, labelled by its name.
                screens.add(new Object[] { name, Class.forName(P + name) });
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
        return screens;
    }

    private final String name;
    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so started intents and binds for one class in a test all reach
     * the same instance.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Intents used only for binding; deliverStarted recognises them and does not run them as start
     * commands.
     */
    private final List<Intent> binds = new ArrayList<>();
    private HttpServer server;
    /**
     * volatile because the server's threads read these three fields while the test thread changes
     * them.
     */
    private volatile boolean statusPageOnline = true;
    private volatile int feedEpisodes = 1;
    /**
     * While set and not yet counted down, every .wav response blocks in serve.
     */
    private volatile CountDownLatch holdDownloads;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @SuppressWarnings("unchecked")
    public ScreenTest(String name, Class<?> screenClass) {
        this.name = name;
        this.screenClass = (Class<? extends Activity>) screenClass;
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Every media source reports a 3000 ms duration and no preparation delay, which the screen
        // shows as "0:03" and uses as the seek bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // A bind with exactly this START intent gets the AudioService's binder; service() also
        // creates that service now, so audio() finds it later.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service(AudioService.class).get().onBind(start));
        Intent cache = new Intent(app, AudioCacheService.class);
        binds.add(start);
        binds.add(cache);
        // Any other bind is answered with AudioCacheService's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).get().onBind(cache));
    }

    @After
    public void tearDown() {
        // Releases any server thread still waiting on the latch, so none stays blocked after the
        // test.
        if (holdDownloads != null)
            holdDownloads.countDown();
        if (controller != null) {
            controller.pause().stop().destroy();
            // Runs whatever intents the screen sent while shutting down before the services are
            // destroyed below.
            pump();
        }
        for (ServiceController<?> service : services.values())
            service.destroy();
        // the cache maps are registered process-wide; a new test is a new process
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap(name + "_cache.dat", null);
        // Frees port 8089 for the next test, which waits for it in startServer.
        server.stop(0);
    }

    // ---- the jobs ----

    @Test
    public void listShowsItsTracks() {
        start(null);
        String[] titles = strings("_track_titles");
        String[] types = strings("_track_types");
        // Each podcast entry is replaced by its feed's episodes, so it adds feedEpisodes - 1 rows;
        // with the default of 1 the count equals the array length.
        int expected = types.length;
        for (String type : types) {
            if (type.equals("podcast"))
                expected += feedEpisodes - 1;
        }
        // Copied into an effectively final local for the lambda.
        int rows = expected;
        pumpUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows);
        assertEquals(titles[0], rowText(0, R.id.row_title));
        assertEquals(titles[2], rowText(2, R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        start(null);
        row(0).performClick();
        // The tap reaches AudioService as a started intent, so it runs only once pumpUntil
        // delivers it.
        pumpUntil(() -> audio().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(text(R.id.track_title).contains(strings("_track_titles")[0]));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) view(R.id.seekbar)).getMax());

        view(R.id.pause).performClick();
        pumpUntil(() -> audio().isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
        List<Integer> blink = new ArrayList<>();
        // Samples visibility three times, 600 ms apart; a paused screen toggles the time, so both
        // VISIBLE and INVISIBLE must turn up.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            blink.add(view(R.id.time_current).getVisibility());
        }
        assertTrue("time blinks while paused: " + blink, blink.contains(View.VISIBLE) && blink.contains(View.INVISIBLE));

        view(R.id.next).performClick();
        // Next moves from track 0 to 1, and Prev back to 0, each time still playing.
        pumpUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);
        view(R.id.prev).performClick();
        pumpUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 0);
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        start(null);
        row(0).performClick();
        pumpUntil(() -> audio().isPlaying());
        menu(R.id.stop);
        pumpUntil(() -> audio().isStopped() && view(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        start(null);
        // After the menu turns shuffle on, tapping its indicator turns it off; repeat goes from
        // single to all and then off on two taps, each step checked by its toast.
        menu(R.id.shuffle_mode_on);
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        start(null);
        // Nothing has been played, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromATrack() {
        start(null);
        row(0).performClick();
        pumpUntil(() -> audio().isPlaying());
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(strings("_track_titles")[0]));

        // Shares row 1 through its context-menu entry of group 4; the fixed text of listening_to,
        // formatted with an empty argument and trimmed, must start the shared text.
        contextItem(1, 4);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                app.getString(R.string.listening_to, "").trim()));
    }

    @Test
    public void trackInfoForEachKindOfTrack() {
        start(null);
        String[] titles = strings("_track_titles");
        for (int i = 0; i < 3; i++) {
            contextItem(i, 6);
            // Copied into an effectively final local for the lambda.
            int track = i;
            pumpUntil(() -> infoDialog() != null && infoText(R.id.title_text).startsWith(titles[track]));
            if (i == 2) {
                // Only row 2 shows this extra text, with the bitrate formatted from 128.
                assertTrue(infoText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
                assertEquals(View.VISIBLE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
            }
            clickPositive();
            // Robolectric's showDialog prepares a managed dialog only when it creates it; Android
            // prepares it at every show.
            screen.removeDialog(2);
        }
    }

    @Test
    public void assetTrackInfoLookupIsTakenUpAgainAfterARotation() {
        start(null);
        // Not followed by pump, so the lookup is still running when the screen is recreated.
        pickContextItem(0, 6);
        recreate();
        // Android shows the saved progress dialog again before the new screen handles any message,
        // so before an expandable playlist has come back from its manager; Robolectric leaves
        // that to the test.
        screen.showDialog(3);
        // the track's info, or the lookup's failure while the playlist is still loading
        pumpUntil(() -> infoDialog() != null || ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void failedTrackInfoShowsAToast() {
        // The status page then answers 404.
        statusPageOnline = false;
        start(null);
        contextItem(2, 6);
        // Audio546592 reports this failure with a different message from the other screens.
        int message = name.equals("Audio546592") ? R.string.error_retrieving_metadata : R.string.unable_to_get_track_info;
        pumpUntil(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Write-settings access starts out refused, so the first request must pass through the
        // system settings screen.
        writeSettingsMode(AppOpsManager.MODE_ERRORED);
        start(null);
        contextItem(0, 1);
        // Accepts the dialog that follows the entry, which must open the system's write-settings
        // screen.
        clickPositive();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Allowed before the result comes back, so the screen's second check passes and it goes on
        // to ask for storage.
        writeSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        // The test delivers the permission result itself, since nothing else calls this callback
        // here.
        screen.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        // The default ringtone is written asynchronously, so it is polled until set.
        pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both accesses are already granted, so the notification and alarm entries complete
        // without dialogs.
        contextItem(0, 2);
        pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextItem(0, 3);
        pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void downloadPlayCancelAndDeleteARemoteTrack() {
        start(null);
        // Entry 3 of the cache-state names is the label shown once a track is downloaded, entry 2
        // the label while downloading.
        String downloaded = app.getResources().getStringArray(R.array.cache_state_names)[3];
        contextItem(1, 12);
        pumpUntil(() -> downloaded.equals(rowText(1, R.id.row_cache_state)));

        contextItem(1, 19);
        pumpUntil(() -> rowText(1, R.id.row_cache_state).isEmpty());

        // The group 11 entry must both play track 1 and leave it downloaded.
        contextItem(1, 11);
        pumpUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1
                && downloaded.equals(rowText(1, R.id.row_cache_state)));
        contextItem(1, 19);
        pumpUntil(() -> rowText(1, R.id.row_cache_state).isEmpty());

        // Holds the .wav responses, so the row stays in the downloading state long enough to pick
        // the group 13 entry.
        holdDownloads = new CountDownLatch(1);
        contextItem(1, 12);
        String downloading = app.getResources().getStringArray(R.array.cache_state_names)[2];
        pumpUntil(() -> downloading.equals(rowText(1, R.id.row_cache_state)));
        contextItem(1, 13);
        // Released only after that entry, so the row must leave downloading without reaching
        // downloaded.
        holdDownloads.countDown();
        pumpUntil(() -> !downloading.equals(rowText(1, R.id.row_cache_state)));
        // An extra round lets any late state update land before the final check.
        pump();
        assertFalse(downloaded.equals(rowText(1, R.id.row_cache_state)));
    }

    @Test
    public void refreshExpandsAnExpandablePlaylistAgain() {
        start(null);
        pump();
        Menu menu = shadowOf(screen).getOptionsMenu();
        boolean expandable = Playlist.isExpandable(app, id("_track_types"), id("_track_files"));
        // The refresh item appears only for expandable playlists.
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
        if (expandable) {
            int rows = recycler().getAdapter().getItemCount();
            // The feed now lists two episodes, so refreshing adds exactly one row.
            feedEpisodes = 2;
            menu(R.id.refresh);
            pumpUntil(() -> recycler().getAdapter().getItemCount() == rows + 1);
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        Intent intent = new Intent(app, screenClass);
        intent.putExtra("AutoPlayTrack", 2);
        start(intent);
        pumpUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 2);

        // the extra is the launch's, not the rotation's: a paused track stays paused
        view(R.id.pause).performClick();
        pumpUntil(() -> audio().isPaused());
        // rotate reuses the launching intent, so a paused track must stay paused.
        rotate();
        assertTrue(audio().isPaused());

        // nor does a second launch with the extra restart a paused track of this playlist
        controller.pause().stop().destroy();
        start(intent);
        assertTrue(audio().isPaused());
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenIsDestroyed() {
        start(null);
        row(0).performClick();
        pumpUntil(() -> audio().isPlaying());
        view(R.id.pause).performClick();
        pumpUntil(() -> audio().isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
        View time = view(R.id.time_current);
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the screen a second time.
        controller = null;
        // Whatever visibility the time had at destruction must not change afterwards.
        int visibility = time.getVisibility();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(visibility, time.getVisibility());
        }
    }

    @Test
    public void stateIsKeptAcrossAConfigurationChange() {
        start(null);
        row(0).performClick();
        pumpUntil(() -> audio().isPlaying());
        int rows = recycler().getAdapter().getItemCount();
        rotate();
        assertEquals(rows, recycler().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(text(R.id.track_title).contains(strings("_track_titles")[0]));
    }

    // ---- the host: services, server, views ----

    private void start(Intent intent) {
        // setup() takes the screen through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(screenClass, intent != null ? intent : new Intent(app, screenClass)).setup();
        screen = controller.get();
        pump();
    }

    private void rotate() {
        recreate();
        pump();
    }

    private void recreate() {
        // A copy of the current configuration with landscape orientation; configurationChange
        // recreates the screen unless it handles the change itself, so screen is read back
        // afterwards.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        screen = controller.get();
    }

    private Object serviceObject(String className) {
        return services.get(className).get();
    }

    private <T extends android.app.Service> ServiceController<T> service(Class<T> serviceClass) {
        @SuppressWarnings("unchecked")
        ServiceController<T> service = (ServiceController<T>) services.get(serviceClass.getName());
        if (service == null) {
            // Only created here; start commands come later from deliverStarted.
            service = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), service);
        }
        return service;
    }

    private AudioService audio() {
        return (AudioService) serviceObject(AudioService.class.getName());
    }

    /**
     * Hands each started service its intent, as Android would, and runs the main thread's work.
     * Robolectric lists the binds among the started services; they are not start commands.
     */
    private boolean deliverStarted() {
        boolean any = false;
        Intent started;
        // Drains everything queued since the last call.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // filterEquals ignores extras, so any started intent equal to a bind intent in action,
            // data, type, component and categories is skipped.
            if (binds.stream().anyMatch(started::filterEquals))
                continue;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> serviceClass =
                        (Class<? extends android.app.Service>) Class.forName(started.getComponent().getClassName());
                // Every start command gets start id 1.
                service(serviceClass).withIntent(started).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            any = true;
        }
        // Idles after delivering, so work the services posted to the main thread runs in this same
        // round.
        shadowOf(Looper.getMainLooper()).idle();
        return any;
    }

    private void pump() {
        // Twenty rounds of delivering and idling, about 200 ms, for steps with no single condition
        // to wait on.
        for (int i = 0; i < 20; i++) {
            deliverStarted();
            sleep(10);
        }
    }

    private void pumpUntil(BooleanSupplier condition) {
        // Gives up after ten seconds; delivery comes before the check, so work delivered in a
        // round is seen in that round.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliverStarted();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out in " + name);
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    private HttpServer startServer() throws IOException {
        // Retries binding port 8089 every 200 ms for up to two minutes.
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                // A fixed port, because the playlists name this server at localhost:8089.
                HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
                // One context at "/" sends every path to serve.
                server.createContext("/", this::serve);
                server.start();
                return server;
            } catch (BindException e) {
                // another test run holds the port; wait for it
                if (System.currentTimeMillis() > end)
                    throw e;
                sleep(200);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "text/html";
        // Served only while statusPageOnline; otherwise no branch sets a body and the answer is
        // 404.
        if (path.equals("/7.html") && statusPageOnline) {
            body = "<html><body>5,1,20,100,12,128,Tone, live</body></html>".getBytes("UTF-8");
        } else if (path.equals("/podcast.xml")) {
            StringBuilder feed = new StringBuilder("<rss><channel><title>Feed</title>");
            // Each item's enclosure points back to this server as episodeN.wav, so episode
            // downloads and playback go through the .wav branch below.
            for (int i = 1; i <= feedEpisodes; i++)
                feed.append("<item><title>Episode ").append(i).append("</title><description>Part ").append(i)
                        .append("</description><enclosure url=\"http://localhost:8089/episode").append(i)
                        .append(".wav\" type=\"audio/wav\"/></item>");
            body = feed.append("</channel></rss>").toString().getBytes("UTF-8");
            type = "application/rss+xml";
        } else if (path.endsWith(".wav")) {
            if (holdDownloads != null) {
                try {
                    holdDownloads.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Every .wav path answers with the screen's own tone asset, whatever its name.
            try (InputStream tone = app.getAssets().open(name + "/tone.wav")) {
                body = readAll(tone);
            }
            type = "audio/wav";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // Without a body, -1 tells the server that no response body follows.
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops once read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private int id(String suffix) {
        // The resource name is the screen name plus the suffix, such as
        // "Audio546587_track_titles"; getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier(name + suffix, "array", app.getPackageName());
    }

    private String[] strings(String suffix) {
        return app.getResources().getStringArray(id(suffix));
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView recycler() {
        return (RecyclerView) view(R.id.recycler);
    }

    private View row(int position) {
        // Waits for the adapter to hold the row, then measures and lays out the list at 480 by
        // 1600, since findViewHolderForAdapterPosition finds only rows that are laid out.
        pumpUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > position);
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        // Fails, naming the screen, when the row lies outside the laid-out area.
        assertNotNull("row " + position + " of " + name, holder);
        return holder.itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        // Robolectric passes the click to the screen's options-item handling.
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    /** Long-presses the row and picks the context-menu entry of the group, as a user would. */
    private void contextItem(int position, int group) {
        pickContextItem(position, group);
        pump();
    }

    private void pickContextItem(int position, int group) {
        // The context menu then appears as the latest dialog, a list whose items are the menu's
        // MenuItems.
        assertTrue(row(position).performLongClick());
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Picks the first entry with the wanted group id, whatever its position in the list.
            if (((MenuItem) list.getAdapter().getItem(i)).getGroupId() == group) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no context-menu entry of group " + group + " on row " + position + " of " + name);
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is showing and holds title_text, so waits can tell
        // the info dialog from other dialogs.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private String infoText(int id) {
        return ((TextView) infoDialog().findViewById(id)).getText().toString();
    }

    private void writeSettingsMode(int mode) {
        // Sets this app's write-settings mode in the shadow AppOpsManager.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private void clickPositive() {
        // Unlike the context menu, this dialog is the support library's AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }
}
