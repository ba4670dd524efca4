/*
 * Exercises the audio player service, bound as a screen binds it, by sending it transport intents
 * and checking the state, index and local broadcasts that follow. Media players are faked with a
 * fixed 3000 ms duration and every data source is recorded, so track ends and cached-file playback
 * can be seen. Other tests cover loading a playlist the service does not hold, the list adapter's
 * rows, and the ringtone service copying an asset track into the media store.
 */
package com.mivorio.dev614087.app988445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.mivorio.dev614087.app988445.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev614087.app988445.broadcast.";
    private static final String EXTRA = "com.mivorio.dev614087.app988445.extra.";
    private static final String RINGTONE = "com.mivorio.dev614087.app988445.SetRingtoneService.";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /** Every broadcast heard, as "STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED title", … */
    private final List<String> heard = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    /**
     * Data sources given to any media player, in order; the last one shows which file a track
     * played from.
     */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each source reports a 3000 ms duration, so idling four seconds carries playback past the
        // end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action after its last dot: a STATE_CHANGED broadcast with state
                // Playing is heard as "STATE_CHANGED Playing", and one with neither extra, like
                // RINGTONE_SET, as its bare action.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String value = intent.getStringExtra(EXTRA + "STATE");
                if (value == null)
                    value = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                heard.add(value != null ? action + " " + value : action);
                intents.add(intent);
            }
        }, filter);

        // Bound as the screens bind it: START, and the service taken from the ServiceBinder.
        Intent start = new Intent(ACTION + "START", null, app, AudioService.class);
        start.putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(start);
        service = (AudioService) binder.serviceRef.get();

        // The playlist is built from the Audio546587 resource arrays, the same data the tests
        // index into.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("com.mivorio.dev614087.app988445.Audio546587",
                "Audio546587/playlist_988445_614087_546587");
        playlist = builder.addTracks(app, R.array.Audio546587_track_files, R.array.Audio546587_track_titles,
                R.array.Audio546587_track_descriptions, R.array.Audio546587_track_types).build();
    }

    /**
     * Tests pass -1 as the index where the action works on the current track.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling the main looper delivers the local broadcasts the command sent before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playBroadcastsPreparingThenPlayingWithItsText() {
        service.setPlaylist(playlist);
        send("PLAY", 0);

        String title = playlist.getItem(0).title;
        // The order is fixed: preparing first, then the new now-playing text, then playing once
        // the track is prepared.
        assertEquals(List.of("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED " + title, "STATE_CHANGED Playing"), heard);
        assertEquals(title, service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(service.isPrepared() && !service.isStreaming());
    }

    @Test
    public void transportActionsChangeStateAndIndex() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("PAUSE", -1);
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        // Resuming after a pause starts no new preparation, so Preparing has still been heard only
        // once.
        send("PLAY", -1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(1, heard.stream().filter("STATE_CHANGED Preparing"::equals).count());

        // Track 1 is a remote file; once downloaded it plays from its local file.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setDownloaded(playlist.getUri(1), true);
        cache.setLocalPath(playlist.getUri(1), "/cache/tone.wav");
        // The cache map is registered statically and is cleared right after NEXT, so it does not
        // reach other tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        send("NEXT", -1);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The fake player got the downloaded local path, not the remote URI.
        assertEquals(DataSource.toDataSource("/cache/tone.wav"), sources.get(sources.size() - 1));
        assertTrue(service.isPlaying() && !service.isStreaming());
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // STOP broadcasts an empty now-playing text, which the receiver records with a trailing
        // space.
        assertEquals("NOW_PLAYING_TEXT_CHANGED ", heard.get(heard.size() - 1));
    }

    @Test
    public void repeatOneTrackReplaysItAtItsEndAndOffMovesOn() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(playlist);
        send("PLAY", 0);
        // Four seconds pass the 3000 ms end once; with ONE_TRACK the same track is prepared again,
        // which gives two Preparing broadcasts while staying at index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, heard.stream().filter("STATE_CHANGED Preparing"::equals).count());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the next end moves on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void interstitialPausesAndResumesOnlyThePausedItem() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        // This is the pause an interstitial ad asks for; its Paused broadcast names the item that
        // was paused.
        send("PAUSE_IF_PLAYING", -1);
        Intent paused = intents.get(intents.size() - 1);
        assertEquals("Paused", paused.getStringExtra(EXTRA + "STATE"));
        AudioItem item = paused.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        assertTrue(AudioItem.areSame(playlist.getItem(0), item));

        Intent other = new Intent(ACTION + "PLAY_IF_PAUSED", null, app, AudioService.class);
        other.putExtra(EXTRA + "AUDIO_ITEM", playlist.getItem(1));
        // A resume for a different item leaves the player paused.
        controller.withIntent(other).startCommand(0, 1);
        assertTrue(service.isPaused());
        Intent resume = new Intent(ACTION + "PLAY_IF_PAUSED", null, app, AudioService.class);
        resume.putExtra(EXTRA + "AUDIO_ITEM", item);
        // Only a resume that names the paused item starts playback again.
        controller.withIntent(resume).startCommand(0, 1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAnUnheldPlaylistLoadsItAndPlaysOnHandover() throws Exception {
        Intent load = Audio546587_PlaylistManager.createLoadIntent(app, "Audio546587_playlist.json");
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio546587_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The play request names a playlist the service does not hold, along with the manager's
        // prefix and a pending intent that loads it.
        controller.withIntent(play).startCommand(0, 1);

        // Instead of playing, the service fires the load intent and stays stopped until the
        // playlist arrives.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // The manager's callback runs on another thread; the service acts only once the main
        // looper is idled afterwards, and then plays the requested index 1.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAPlaylistItsManagerCannotLoadIsForgotten() throws Exception {
        Intent load = Audio546587_PlaylistManager.createLoadIntent(app, "Audio546587_playlist.json");
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "TITLE", playlist.getItem(1).title);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio546587_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // A foreground notification is shown while the playlist is awaited.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // No playlist file was ever saved: the manager answers PLAYLIST_NOT_LOADED (NOT_FOUND).
        Robolectric.buildService(Audio546587_PlaylistManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The answer arrives asynchronously, so the loop sleeps and idles for up to 1000 rounds of
        // 10 ms, about ten seconds, until the notification is gone.
        for (int i = 0; i < 1000 && shadowOf(service).getLastForegroundNotification() != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A late load after the refusal is ignored: the service keeps no playlist and stays
        // stopped.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void rowsShowTitleDescriptionAndThePlayPauseMark() {
        service.setPlaylist(playlist);
        List<Integer> clicked = new ArrayList<>();
        // As in a screen: its themed context, its row layout, the list in audio_main.
        Context screen = new ContextThemeWrapper(app, R.style.MaterialTheme);
        RecyclerView list = (RecyclerView) LayoutInflater.from(screen).inflate(R.layout.audio_main, null).findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(screen));
        // Clicks append the row position to clicked; the long-press menu callback does nothing
        // here.
        list.setAdapter(new AudioListAdapter(screen, clicked::add, (menu, position) -> { }, playlist,
                R.layout.audio_list_row_audio546587));
        send("PLAY", 0);
        send("PAUSE", -1);
        // A fixed 480 by 800 measure and layout make the list create and bind its visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        AudioListAdapter.RowHolder first = (AudioListAdapter.RowHolder) list.findViewHolderForAdapterPosition(0);
        AudioListAdapter.RowHolder second = (AudioListAdapter.RowHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(playlist.getItem(0).title, first.title.getText().toString());
        assertEquals(playlist.getItem(0).description, first.description.getText().toString());
        // The current, paused row shows the ic_pause image; other rows show no image.
        assertEquals(R.drawable.ic_pause, shadowOf(first.state.getDrawable()).getCreatedFromResId());
        assertEquals(null, second.state.getDrawable());
        // Clicking the second row reports position 1 to the click callback.
        second.itemView.performClick();
        assertEquals(List.of(1), clicked);
        assertTrue(second.itemView.isLongClickable());
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTrackTheDefaultRingtone() throws Exception {
        AudioItem item = playlist.getItem(0);
        assertTrue(item.isAsset());
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The service's resolver numbers its first insert 1.
        Uri expected = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes the service writes to the new media entry are captured here for the size check.
        resolver.registerOutputStream(expected, copy);
        // The intent service handles the intent synchronously on this thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        // The media store row is flagged IS_RINGTONE, and its URI becomes the default ringtone.
        assertEquals(Boolean.TRUE, insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The copy must be exactly as long as the asset in the playlist's folder.
        assertEquals(app.getAssets().openFd(playlist.folder + "/" + item.uri).getLength(), copy.size());
        assertEquals("RINGTONE_SET", heard.get(heard.size() - 1));
        // The toast shows the item's title and the ringtone kind, formatted by the ringtone_set
        // string.
        assertEquals(app.getString(R.string.ringtone_set, item.title, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }
}
