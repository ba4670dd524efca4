/*
 * onStartCommand dispatches the actions. startTrack builds a fresh MediaPlayer for each track, and
 * the player's callbacks advance, repeat or stop. Every state change goes through setState. A PLAY
 * for another playlist waits in pendingPlaylistId until its manager calls onPlaylistLoaded or
 * reports failure. The service stays in the foreground while playing, preparing, or waiting with a
 * title, and stops itself when playback stops.
 */
package com.mivorio.dev614087.app988445;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one shared Playlist with a MediaPlayer. Screens bind it with START and drive
 * it with start commands; it reports through local broadcasts, each sent after the playlist's
 * current index and playerState are updated, because the screens redraw from those.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared. isPrepared leaves it out because the
     * player has no duration yet.
     */
    public enum PlayerState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app988445.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app988445.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app988445.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_AUDIO_ITEM = EXTRA_PREFIX + "AUDIO_ITEM";

    private static final String PLAYBACK_NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist managers' static hooks. Written on the main thread,
     * read from the managers' worker threads.
     */
    private static volatile AudioService instance;

    /** Start offset in ms of the next track start; reset once that track starts. */
    public int startPosition;

    /**
     * Off unless setAutoResume turns it on; only setPlaylist reads it.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The title, or the uri when the title is empty; empty while stopped.
     */
    private String nowPlayingText = "";
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only while the current non-asset track is read from its URL rather than from a cached
     * file.
     */
    private boolean streaming;
    /**
     * One new instance per track. It is released before each track starts and on stop, so it is
     * null whenever the state is Stopped.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    /** A PLAY for a playlist this service does not hold waits here until its manager loads it. */
    private String pendingPlaylistId;
    /**
     * The track to start once the awaited playlist arrives; it matters only while
     * pendingPlaylistId is set.
     */
    private int pendingIndex;
    /**
     * Non-null only while a request with a manager prefix is waiting.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Called by a playlist manager on its worker thread after a fresh load, before it broadcasts
     * PLAYLIST_LOADED. If a PLAY waits for this playlist, the service adopts it and plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, so the id check and the playlist switch cannot interleave
        // with onStartCommand handling a newer PLAY.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                AudioService service = instance;
                // If the service has been destroyed, or another playlist is now awaited, nothing
                // happens.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    // Clearing the request first unregisters the failure receiver. pendingIndex is
                    // left as it was and is still read below.
                    service.dropPendingPlaylist();
                    service.setPlaylist(loaded);
                    service.startTrack(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with the expanded playlist. Nothing waits on it: screens hand
     * the expanded playlist over with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so onPlaylistLoaded finds only a live service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26. On older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(PLAYBACK_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters any failure receiver before the service goes away.
        dropPendingPlaylist();
        releasePlayer();
        // Cleared only if it still points here, so a newer instance is kept.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null and does nothing. START_NOT_STICKY below means the
        // system does not recreate the service after killing it.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A PLAY naming another playlist loads that playlist first. Without a playlist id, or
            // for the playlist already held, it acts on the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                requestPlaylist(intent, playlistId, index);
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // With no playlist or an empty one, PREVIOUS and NEXT do nothing. Otherwise the
            // playlist picks the new index, and that track starts even if playback was paused.
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action))
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                else
                    playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            // Only the item that was paused for the interstitial is resumed.
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // areSame needs a matching uri, so a missing extra never resumes.
            if (isPaused() && AudioItem.areSame(item, currentItem))
                resume();
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays track index of the playlist. -1 resumes the paused track or else starts the first
     * one; the track that is already loaded is resumed when paused and otherwise left playing.
     */
    private void play(int index) {
        if (playlist == null)
            return;

        // Example: -1 with track 2 paused resumes track 2. -1 while stopped has a null currentItem
        // and starts track 0. 3 while track 3 plays or prepares changes nothing.
        final AudioItem item = index == -1 ? currentItem : playlist.getItem(index);
        if (!isStopped() && item != null && AudioItem.areSame(item, currentItem)) {
            if (isPaused())
                resume();
        }
        else {
            startTrack(index == -1 ? 0 : index);
        }
    }

    private void startTrack(int index) {
        // If the index gives no item, nothing changes, and a running player keeps playing.
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
            return;

        // Only one MediaPlayer exists at a time; the old one is gone before the new track is
        // recorded.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        streaming = false;
        // The playlist's index is already set when Preparing goes out, so screens mark the right
        // row.
        setState(PlayerState.Preparing);
        broadcastNowPlayingText(nowPlayingText);
        startForeground(R.id.audio_playback_notification, buildNotification(nowPlayingText));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder. Example: folder music and uri
                // a.mp3 open music/a.mp3; with no folder, a.mp3 opens as it is.
                final AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference once setDataSource returns, so closing the
                // descriptor here does not stop playback.
                fd.close();
            }
            else {
                // A downloaded track plays from its file in the cache that the screens make current.
                final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The track streams from its URL when the map is not loaded or the downloaded flag
                // is not set. The flag decides, not the state.
                streaming = cache == null || !cache.isCached(item.uri);
                player.setDataSource(streaming ? item.uri : cache.getCachedPath(item.uri));
            }
            // Returns at once. onPrepared or onError follows later on the main looper.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure reaches the screens the same way a player error does.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applies to one start only. The value is cleared after any start, so it never carries
        // over to the next track.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * Repeat one track plays it again; otherwise the next track follows, and after the last one
     * playback stops unless all tracks repeat. A shuffled playlist gets a new order for each round.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }

        // Example with 3 tracks, finishing index 2: OFF stops, ALL_TRACKS restarts at 0
        // (reshuffled first when shuffling), and ONE_TRACK plays 2 again.
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            index++;
            if (!playlist.isValidIndex(index)) {
                if (playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
                    stop();
                    return;
                }
                if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    playlist.shuffle();
                index = 0;
            }
        }
        startTrack(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Stops and tells the screens which track could not be played. */
    private void fail() {
        // Saved before stop clears nowPlayingText, so the message still names the failed track.
        final String text = nowPlayingText;
        stop();
        final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, text));
        // Goes out after stop's Stopped broadcast and now-playing text change.
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Only a Playing player pauses. A PAUSE during Preparing is ignored, and the track still
        // starts once prepared.
        if (isPlaying()) {
            player.pause();
            // The notification is removed while paused; resume puts it back.
            stopForeground(true);
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Reached only from the Paused state, where player holds the prepared track.
        player.start();
        startForeground(R.id.audio_playback_notification, buildNotification(nowPlayingText));
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        stopForeground(true);
        setState(PlayerState.Stopped);
        broadcastNowPlayingText("");
        // Ends the started state. Screens still bound keep the service alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps the shared playlist's playerState in step before broadcasting. The broadcast carries
     * the current item, which the interstitial code keeps when a PAUSE_IF_PLAYING paused it.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // stop clears currentItem first, so its Stopped broadcast carries null.
        intent.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the request, asks the playlist's manager to load it through PLAYLIST_LOAD_INTENT, and
     * forgets it when that manager reports that the playlist could not be loaded.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent the PLAY is dropped, because the id alone cannot load a playlist.
        if (loadIntent == null)
            return;

        // Replaces any earlier request, so when several loads finish only the newest PLAY starts a
        // track.
        dropPendingPlaylist();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // With no prefix, no failure receiver is registered; the request then waits until a load
        // arrives, another PLAY replaces it, or the service is destroyed.
        if (prefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dropPendingPlaylist();
                }
            };
            // Either outcome drops the request. The manager sends these in the default category.
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        // While the playlist loads, the notification names the track that will play.
        final String title = intent.getStringExtra(EXTRA_TITLE);
        // Only when stopped, so a playing or paused track keeps its own notification state.
        if (title != null && isStopped())
            startForeground(R.id.audio_playback_notification, buildNotification(title));
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never load anything, so the request is dropped at
            // once.
            dropPendingPlaylist();
        }
    }

    private void dropPendingPlaylist() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        // Removes the waiting notification only when nothing is loaded, so a playing track keeps
        // its notification.
        if (isStopped())
            stopForeground(true);
    }

    /** The ongoing notification; a tap opens the playlist's screen. */
    private Notification buildNotification(String text) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PLAYBACK_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the class name of an activity inside this package.
            final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent whose extras
            // each new notification replaces.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands a playlist (or null) to the service. It starts nothing unless auto resume is on, which
     * the screens always turn off.
     */
    public final void setPlaylist(Playlist playlist) {
        // The current track keeps playing, even if it came from the previous playlist.
        this.playlist = playlist;
        if (autoResume && playlist != null)
            play(playlist.getCurrentIndex());
    }

    public final void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public final PlayerState getPlayerState() {
        return state;
    }

    public final boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public final boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public final boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded, so its duration, position and now-playing text are valid. */
    public final boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public final int getDuration() {
        // -1 outside Playing and Paused, since the player has no prepared track then.
        return isPrepared() ? player.getDuration() : -1;
    }

    public final int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public final String getNowPlayingText() {
        return nowPlayingText;
    }

    public final AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track comes from the network rather than from a local file. */
    public final boolean isStreaming() {
        return streaming;
    }

    public final void seekTo(int position) {
        // Ignored while Preparing. Setting startPosition before the start gives a position that is
        // applied once the track is prepared.
        if (isPrepared()) {
            player.seekTo(position);
            final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public final Playlist.RepeatMode getRepeatMode() {
        // With no playlist this reports OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public final void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public final Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    public final String getStopAction() {
        return ACTION_STOP;
    }

    public final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public final String getNextAction() {
        return ACTION_NEXT;
    }
}
