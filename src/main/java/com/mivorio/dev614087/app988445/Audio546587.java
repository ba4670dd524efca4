/*
 * Shows one fixed set of audio tracks as a list with transport controls, and keeps that view in
 * step with a bound playback service and a bound download-cache service. The playlist is either
 * built directly from resource arrays or, when those arrays need expanding, obtained from a
 * playlist manager service that loads, expands and saves it in the background and answers with
 * local broadcasts that PlaylistManagerReceiver handles. Playback changes arrive through
 * AudioServiceReceiver broadcasts and a one-second position poll, while CacheSyncTask brings cache
 * records in line with the disk and with the player. Services are bound and receivers registered
 * in onStart and released in onStop. Shuffle and repeat modes live in shared preferences, and
 * every load writes them over the loaded list.
 */
package com.mivorio.dev614087.app988445;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, the list rows and the row context menus, so
 * onClick, onItemClick and onCreateContextMenu all dispatch on view ids or positions. audioService
 * and cacheService stay null until their connections fire, so almost every path checks them first.
 * isPlayingThisPlaylist decides whether the service's state is shown at all.
 */
public class Audio546587 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Turns playlist manager broadcasts into screen state. LOADED and EXPANDED adopt the manager's
     * current playlist, overwrite its shuffle and repeat modes with the stored ones and refresh
     * the list. NOT_LOADED starts an expand from the resource arrays. Of the ERROR statuses, only
     * ERROR_EXPANDING changes anything, by stopping the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean removeQueueEntries = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedList;
            if ("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // removeQueueEntries ends false when no service is bound or the service holds a
                // different playlist. It stays true when the service holds no playlist or the same
                // one. A true flag therefore also guarantees that audioService is non-null for the
                // calls below, and another screen's queue is never replaced.
                if (Audio546587.this.audioService == null || (Audio546587.this.audioService.getPlaylist() != null && !Audio546587.this.audioService.getPlaylist().isSamePlaylist(Audio546587.this.playlist))) {
                    removeQueueEntries = false;
                }
                // The modes are read from preferences before the playlist is swapped and are then
                // written onto the loaded list, so a saved list never overrides the user's current
                // shuffle or repeat choice.
                repeatMode = Audio546587.this.getRepeatMode();
                shuffleMode = Audio546587.this.getShuffleMode();
                // The list travels through the manager's static current playlist, not through the
                // intent; a null there leaves the screen untouched.
                loadedList = Audio546587_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audio546587.this.playlist = loadedList;
                    Audio546587.this.playlist.repeatMode = repeatMode;
                    Audio546587.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the guarded setPlaylist below. When the flag
                    // is set, the service ends up holding this same list with startPosition 0.
                    Audio546587.this.syncServicePlaylist(Audio546587.this.playlist);
                    // Rebinds or creates the adapter. It can also start the cache sync and any
                    // pending auto-play, which is why it runs after the service sync.
                    Audio546587.this.refreshPlaylistAdapter();
                    Audio546587.this.updateShuffleIcon(Audio546587.this.getShuffleMode());
                    Audio546587.this.updateRepeatIcon(Audio546587.this.getRepeatMode());
                    // Writes the list back with the applied modes. The EXPANDED branch skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    Audio546587.this.savePlaylist();
                    if (removeQueueEntries) {
                        Audio546587.this.audioService.setPlaylist(Audio546587.this.playlist);
                        Audio546587.this.audioService.startPosition = 0;
                    }
                    Audio546587.this.updatePlaybackUi();
                    // Restarts the blinking elapsed time when a track from this playlist is paused
                    // after the reload, the same as onServiceConnected does after binding.
                    if (Audio546587.this.audioService != null && Audio546587.this.isPlayingThisPlaylist() && Audio546587.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio546587.this.blinkController != null) {
                        Audio546587.this.blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the track resource
                // arrays, which ends in a PLAYLIST_EXPANDED broadcast.
                Audio546587.this.expandPlaylist();
            } else if ("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service check and adoption as for a loaded list, minus the save.
                if (Audio546587.this.audioService == null || (Audio546587.this.audioService.getPlaylist() != null && !Audio546587.this.audioService.getPlaylist().isSamePlaylist(Audio546587.this.playlist))) {
                    removeQueueEntries = false;
                }
                repeatMode = Audio546587.this.getRepeatMode();
                shuffleMode = Audio546587.this.getShuffleMode();
                loadedList = Audio546587_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audio546587.this.playlist = loadedList;
                    Audio546587.this.playlist.repeatMode = repeatMode;
                    Audio546587.this.playlist.shuffleMode = shuffleMode;
                    Audio546587.this.syncServicePlaylist(Audio546587.this.playlist);
                    Audio546587.this.refreshPlaylistAdapter();
                    Audio546587.this.updateShuffleIcon(Audio546587.this.getShuffleMode());
                    Audio546587.this.updateRepeatIcon(Audio546587.this.getRepeatMode());
                    if (removeQueueEntries) {
                        Audio546587.this.audioService.setPlaylist(Audio546587.this.playlist);
                        Audio546587.this.audioService.startPosition = 0;
                    }
                }
                // Runs whether or not the manager returned a list, so the refresh spinner started
                // by expandPlaylist always stops with this broadcast.
                Audio546587.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action gets here; PLAYLIST_SAVED and anything else pass with no
                // effect. The STATUS extra must name a PlaylistStatus constant, since valueOf
                // throws IllegalArgumentException for unknown text.
                String statusString = intent.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Saving and loading errors leave the screen as it is. ERROR_EXPANDING ends
                    // the refresh animation that expandPlaylist started.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio546587.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app988445.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every playback broadcast unless the bound service holds this activity's playlist, so
     * playback started from another screen never moves these controls. STATE_CHANGED switches the
     * controls for each player state, POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio546587.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold the name of a PlayerState constant, because
                    // valueOf throws on anything else.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev614087.app988445.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing shows the pause button early, resets the seek bar and elapsed
                        // time to zero, and takes the title from the service's now-playing text.
                        case Preparing:
                            if (Audio546587.this.audioService != null) {
                                Audio546587.this.setTrackTitle(Audio546587.this.audioService.getNowPlayingText());
                            }
                            Audio546587.this.updatePlayPauseButtons(true);
                            Audio546587.this.stopBlink();
                            if (Audio546587.this.seekBar != null) {
                                Audio546587.this.seekBar.setProgress(0);
                            }
                            Audio546587.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before it is reset.
                            if (Audio546587.this.seekBar == null) {
                                Audio546587.this.seekBar = (SeekBar) Audio546587.this.findViewById(R.id.seekbar);
                            }
                            if (Audio546587.this.seekBar != null) {
                                Audio546587.this.seekBar.setProgress(0);
                            }
                            Audio546587.this.setCurrentTimeText("0:00");
                            Audio546587.this.updatePlayPauseButtons(false);
                            Audio546587.this.stopBlink();
                            // A title that already shows the no_track text is kept; any real title
                            // is blanked once playback stops.
                            if (Audio546587.this.statusText != null && !Audio546587.this.statusText.equals(Audio546587.this.getString(R.string.no_track))) {
                                Audio546587.this.setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi reloads duration, position and title and, while
                        // playing, schedules the one-second progress poll.
                        case Playing:
                            Audio546587.this.updatePlaybackUi();
                            Audio546587.this.updatePlayPauseButtons(true);
                            Audio546587.this.stopBlink();
                            break;
                        // Paused shows the play button and makes the elapsed time blink until a
                        // later Preparing, Stopped or Playing state calls stopBlink.
                        case Paused:
                            Audio546587.this.updatePlayPauseButtons(false);
                            if (Audio546587.this.blinkController != null) {
                                Audio546587.this.blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, since a row can show per-track player
                    // and cache state.
                    RecyclerView.Adapter adapter = Audio546587.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio546587.this.seekBar != null) {
                        // The position uses the seek bar's scale, whose maximum updatePlaybackUi
                        // set from the service's duration, and the same value is formatted for the
                        // elapsed-time label.
                        int position = intent.getIntExtra("com.mivorio.dev614087.app988445.extra.SEEK_POSITION", 0);
                        Audio546587.this.seekBar.setProgress(position);
                        Audio546587.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. A real text that arrives
                    // while the service is stopped and a real title is showing blanks the title
                    // instead, matching the Stopped branch. For example, when stopped with the
                    // title "Intro", a new text "Outro" gives "".
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = Audio546587.this.getString(R.string.no_track);
                    } else if (!(Audio546587.this.audioService == null || Audio546587.this.audioService.getPlayerState() != AudioService.PlayerState.Stopped || Audio546587.this.statusText == null || Audio546587.this.statusText.equals(Audio546587.this.getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                    Audio546587.this.setTrackTitle(trackTitle);
                } else if (!"com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev614087.app988445.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch, because TRACK_CHANGED is excluded and does
                    // nothing. A null message leaves the current title in place.
                    String msg = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Audio546587.this.setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and brings the cache service's record for each playlist item in
     * line with the disk and with the player. It returns whether any record changed, so
     * onPostExecute can redraw the rows. activity must be set before execute, as startCacheSync
     * does, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, which supplies the playlist and both services; startCacheSync
         * assigns it before the task starts.
         */
        Audio546587 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service, nothing is checked and the result is
            // false.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Storage readability and the download permission are sampled once per run, not
                // once per item.
                boolean storageAvailable = NetworkUtils.isStorageReadable();
                boolean canDownload = NetworkUtils.canDownload();
                CacheItem item;
                CacheItem.CacheState cacheState;
                // With a bound player, both cache files and player state are reconciled; without
                // one, only the file checks run.
                if (this.activity.audioService != null) {
                    // playingThis is true only when the service holds this same playlist.
                    // Otherwise the current item is AudioItem.empty(), so no playlist item counts
                    // as current.
                    boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = this.activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            // Only URIs that the cache service tracks get their cache records
                            // reconciled. The player-state step further down still runs for
                            // untracked items.
                            if (this.activity.cacheService.isTracked(uri)) {
                                item = this.activity.cacheService.getCacheItem(uri);
                                // A cached flag is kept only if storage is available, a file name is
                                // recorded and that file exists. Otherwise it is cleared.
                                if (item.flagged) {
                                    if (!(storageAvailable && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getCachedPath(item.fileName)).exists())) {
                                        this.activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged item recorded as DOWNLOADED is flagged when its
                                    // file exists on readable storage and reset to NONE otherwise.
                                    // Both outcomes count as a change.
                                    if (storageAvailable && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getCachedPath(item.fileName)).exists()) {
                                        this.activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED item is started when downloads are allowed, provided it
                                // is cacheable and not a live stream. A record still saying
                                // PLAYING or STREAMING is set to STOPPED unless it is the current
                                // item of the playlist the service is playing.
                                cacheState = item.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the player is neither,
                            // continue leaves both the record and the changed flag alone.
                            if (playingThis && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, PLAYING and STREAMING records are left as they are; only
                    // flags and DOWNLOADED records are checked against the disk.
                    int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                item = this.activity.cacheService.getCacheItem(uri);
                                // A flag whose file still exists moves on to the next item without
                                // counting as a change; otherwise the flag is cleared.
                                if (item.flagged) {
                                    if (storageAvailable && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getCachedPath(item.fileName)).exists()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setFlagged(uri, false);
                                } else {
                                    // Records in any state other than DOWNLOADED are skipped here.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getCachedPath(item.fileName)).exists()) {
                                        this.activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task is a raw AsyncTask working with Object;
            // onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only after a run that was not cancelled and changed at least one
            // record.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable takes its answer from it.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle. Several paths compare it with the no_track string to
     * tell that text from a real title, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; onServiceDisconnected
     * clears only serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache connection fires. While it is null, the download menu entries start the
     * cache service by intent, and CacheSyncTask does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null from startCacheSync until onStop cancels and clears it, so at most one sync starts
     * per onStart.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog and filled in by onPrepareDialog each
     * time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * These track info texts and the scroll offset go into the saved state, so the managed info
     * dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog shows. It is parceled into
     * the saved state so a recreated activity can fetch it again. It is cleared on success,
     * failure, cancel and destroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask infoTask;
    /**
     * URI of the last live stream whose info fetch failed or returned no result. Through
     * isNewHtml, later requests for that URI show the info without fetching.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need the playlist manager. It decides whether onCreate
     * loads, onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next list refresh or service connection starts track 0, unless an auto-play
     * index takes precedence.
     */
    private boolean refreshPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null before the options menu exists and whenever the refresh
     * item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
     * starts it once the item is there. It is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. After binding it can be the very object the service
     * plays, so index and shuffle changes reach the service directly.
     */
    private Playlist playlist;
    private AudioCacheApi playlistSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means defaultColor has not been resolved yet, and onCreate fills it once from
     * AppNames.getNameId.
     */
    int defaultColor = -1;
    /**
     * Hold a set-as request across the permission dialog and the settings screen. The code is 1
     * for ringtone, 2 for notification or 3 for alarm, and the index is the track's position; -1
     * in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast that showToast reuses, so a new message replaces the text of the one already
     * on screen.
     */
    private Toast toast = null;
    /**
     * Both are replaced by applyThemeColors. baseColor tints the controls and the active
     * indicators; accentColor tints the inactive shuffle and repeat indicators.
     */
    private int baseColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * fires. onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the set-as and share entries of the context menu and the share action of the options
     * menu; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick; its value decides whether the next tick shows or hides the
     * elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both a playlist and a service uses
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection, takes the service from the binder and refreshes the controls. It then
     * reconciles the two playlists and runs any pending auto-play before refreshing the mode
     * icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the result is null-checked below
            // before any playlist work.
            Audio546587.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio546587.this.serviceBound = true;
            Audio546587.this.updatePlaybackUi();
            if (Audio546587.this.audioService != null && Audio546587.this.isPlayingThisPlaylist() && Audio546587.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio546587.this.blinkController != null) {
                Audio546587.this.blinkController.start();
            }
            // An empty service receives this list. If the service holds the same playlist, its
            // object is adopted here and in the adapter, so both share one current index. A
            // different playlist in the service is left alone.
            if (Audio546587.this.playlist != null && Audio546587.this.audioService != null) {
                Playlist servicePlaylist = Audio546587.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio546587.this.audioService.setPlaylist(Audio546587.this.playlist);
                    Audio546587.this.audioService.startPosition = 0;
                    Audio546587.this.audioService.setAutoResume(false);
                } else if (Audio546587.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio546587.this.playlist = servicePlaylist;
                    Audio546587.this.audioService.startPosition = 0;
                    Audio546587.this.audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio546587.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so ongoing playback is never interrupted. For example, AutoPlayTrack 3
                // arriving while the service plays another list drops the request and resets the
                // index to -1.
                if (Audio546587.this.autoPlayTrack >= 0) {
                    if (Audio546587.this.audioService.isStopped() || (Audio546587.this.audioService.isPaused() && !Audio546587.this.playlist.isSamePlaylist(Audio546587.this.audioService.getPlaylist())))
                        Audio546587.this.playTrack(Audio546587.this.autoPlayTrack);
                    Audio546587.this.autoPlayTrack = -1;
                    Audio546587.this.refreshPending = false;
                } else if (Audio546587.this.refreshPending) {
                    Audio546587.this.playTrack(0);
                    Audio546587.this.refreshPending = false;
                }
            }
            Audio546587.this.updateShuffleIcon(Audio546587.this.getShuffleMode());
            Audio546587.this.updateRepeatIcon(Audio546587.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio546587.this.serviceBound = false;
        }
    };
    /**
     * On connection, points the cache service at the shared cache data, merges this screen's own
     * cache data into it and then starts the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio546587.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio546587.this.cacheBound = true;
            // setCurrentFile must come before mergeCache, so the merge targets the shared data.
            Audio546587.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio546587.this.cacheService.mergeCache("Audio546587_cache.dat");
            // Does nothing until the playlist also exists; refreshPlaylistAdapter calls it again
            // once it does.
            Audio546587.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio546587.this.cacheBound = false;
            Audio546587.this.playlistSession = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible. stopBlink stops the
     * timer and forces the view visible, so the time never stays hidden after a blink ends.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio546587.this.currentTimeView != null) {
                if (Audio546587.this.blinkVisible) {
                    Audio546587.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio546587.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio546587.this.blinkVisible = !Audio546587.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position while playing. It reposts itself after 1000 ms only while
     * isPlaying is true, so the poll ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio546587.this.audioService != null) {
                if (Audio546587.this.seekBar != null) {
                    int position = Audio546587.this.audioService.getCurrentPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        Audio546587.this.seekBar.setProgress(position);
                        Audio546587.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio546587.this.seekBar.setProgress(position);
                        Audio546587.this.setCurrentTimeText("0:00");
                    }
                    if (Audio546587.this.audioService.isPlaying()) {
                        Audio546587.this.seekBar.postDelayed(Audio546587.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the now-playing line: the title, then any of artist, album and year in parentheses,
     * then the URI for remote items. For example, title "Intro", artist "Band", album "Live", no
     * year, local file gives "Intro (Band, Live)". Without a title, only the URI is used, and a
     * null item gives empty text. Other text is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder nowPlayingText = new StringBuilder();
        if (!(item == null || item.title == null || item.title.length() <= 0)) {
            String text = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.uri;
            }
            nowPlayingText.append(text);
        } else if (item != null) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                nowPlayingText.append(item.uri);
            }
        }
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{nowPlayingText.toString()});
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the request and then needs WRITE_EXTERNAL_STORAGE. If the permission is granted, the
     * track is set at once; otherwise a rationale dialog or the system prompt follows, and
     * onRequestPermissionsResult finishes the job. For example, requestCode 2 for position 5 with
     * the permission granted calls setTrackAs(5, TYPE_NOTIFICATION).
     */
    private void requestPermissionThenSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, OK requests the permission, while Cancel, dismissal or any
            // other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener fileSaveHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio546587.this.pendingRequestCode = -1;
                                Audio546587.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code becomes the permission request code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio546587.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio546587.this.pendingRequestCode);
                                return;
                            default:
                                Audio546587.this.pendingRequestCode = -1;
                                Audio546587.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                showRationaleDialog(getString(R.string.file_save_permission_request), fileSaveHandler, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio546587.this.pendingRequestCode = -1;
                        Audio546587.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly; the pending fields
            // stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes other than 1, 2 and 3 set nothing but still clear the pending request.
        switch (requestCode) {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request and always shows a rationale. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then continues into
     * requestPermissionThenSet. A set-as that lacks both permissions therefore goes through the
     * settings screen first and the storage prompt second.
     */
    private void requestSettingsPermissionThenSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showRationaleDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio546587.this.pendingRequestCode = -1;
                        Audio546587.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionRequest = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS").setData(Uri.parse("package:com.mivorio.dev614087.app988445"));
                        Audio546587.this.startActivityForResult(permissionRequest, 50);
                        return;
                    default:
                        Audio546587.this.pendingRequestCode = -1;
                        Audio546587.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio546587.this.pendingRequestCode = -1;
                Audio546587.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener handles back presses and outside taps.
     */
    private void showRationaleDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, which answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is passed on as MAX_AGE_MILLISECS:
     * onCreate passes 0 while track info is showing or pending, and 86,400,000 otherwise, which is
     * 24 hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylist = new Intent("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.action.LOAD", null, this, Audio546587_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546587_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    /**
     * The manager takes the list from its static current playlist, so setCurrentPlaylist must run
     * before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.action.SAVE", null, this, Audio546587_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546587_playlist.json");
        Audio546587_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(savePlaylist);
    }

    /**
     * Seeds the manager with a playlist built from title, modes and id alone, then names the four
     * track resource arrays for it to expand. The manager saves afterwards and answers with
     * PLAYLIST_EXPANDED or an ERROR, and the refresh animation runs in the meantime.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546587_PlaylistManager.class);
        Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
        config.title = "Audio546587/playlist_988445_614087_546587";
        config.expandMode = Playlist.ExpandMode.AUTOMATIC;
        config.shuffleMode = getShuffleMode();
        config.repeatMode = getRepeatMode();
        // Uses the same title and class-name id as the direct build in onCreate, so lists from
        // either path carry the same identity fields.
        config.id = getClass().getName();
        Audio546587_PlaylistManager.setCurrentPlaylist(config.build());
        expandPlaylist.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546587_track_files);
        expandPlaylist.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546587_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546587_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546587_track_types);
        expandPlaylist.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546587_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not call savePlaylist.
        expandPlaylist.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        startRefreshAnimation();
    }

    /**
     * onCreate can ask for the animation before the options menu exists; progressPending then
     * holds the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Collapses the action view if the item exists and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Shows the current playlist: it creates the adapter once and afterwards only swaps its list,
     * starts the cache sync, and restores the scroll position that savePlaylistPosition stored as
     * listIndex. With a service bound, it also runs a pending auto-play or refresh-start under the
     * same stopped-or-paused-elsewhere rule as onServiceConnected. Whichever of the two runs once
     * both the list and the service exist performs it.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio546587));
            } else {
                AudioListAdapter trackListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(this.playlist);
                }
            }
            // A sync already started keeps cacheSyncTask non-null, so this starts at most one sync
            // per start.
            startCacheSync();
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                // Defaults to the top row when nothing was saved.
                int listIndex = p.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist;
                if (this.autoPlayTrack >= 0) {
                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.refreshPending) {
                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Neither request is pending, so refreshPending is left untouched.
                    return;
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Runs the cache sync once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        // Called from both the cache connection and the list refresh; whichever comes second finds
        // both the playlist and the cache service present.
        if (this.playlist != null && this.cacheService != null && this.cacheSyncTask == null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found. The view is looked up lazily
     * because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Both the timer and the view must exist. The view is forced visible so that a stop during the
     * hidden phase does not leave the time hidden.
     */
    private void stopBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A baseColor of -1 takes the base color from the text color of the theme's toolbar_theme
     * style; any other value is used as given. If that style is missing, the base color keeps its
     * previous value. The accent color is derived from the same style and the base color, and is
     * applied to the shuffle and repeat indicators; the base color goes on every other control.
     */
    private void applyThemeColors(int baseColor) {
        int toolbarTheme;
        if (baseColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.baseColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            this.baseColor = baseColor;
        }
        // The accent starts out as the base color, so the indicators stay tinted when no toolbar
        // style resolves.
        this.accentColor = this.baseColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.baseColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.baseColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.baseColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        // These tints give the inactive look; updateShuffleIcon and updateRepeatIcon switch active
        // modes to the base color.
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.baseColor);
        }
    }

    /**
     * Wires the controls and restores state, then gets the playlist by one of three paths. It
     * waits on a manager that is already loading or expanding, asks the manager to load a saved
     * expanded list, or builds the list directly from resources. Services are bound in onStart,
     * not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio546587_activity_title);
        // The stub inflates the controls layout. An inflated id of -1, View.NO_ID, keeps the id
        // that the layout itself declares.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the RecyclerView; later code calls it without null checks.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppNames.getNameId(this);
        }
        boolean trackInfoPending;
        // These keys must match onSaveInstanceState. trackInfoPending records whether a fetch was
        // in progress, which later forces a load with maxAge 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = this.pendingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after a rotation does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // While the manager is still loading or expanding, no load is started here; its broadcast
        // delivers the playlist. The expandable flag is recomputed only on a fresh start; after
        // recreation it was restored.
        if (Audio546587_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio546587_track_types, R.array.Audio546587_track_files);
            }
            // No expand is started here, so the animation is shown for the one already running.
            if (Audio546587_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable list loads its saved copy; when nothing is loaded, the manager's
            // PLAYLIST_NOT_LOADED leads to an expand.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio546587_track_types, R.array.Audio546587_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86,400,000 ms is 24 hours.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Tracks that need no expanding are built at once from the four arrays and shown
                // without the manager. refreshNeeded keeps its restored or default false value, so
                // the refresh item is removed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.title = "Audio546587/playlist_988445_614087_546587";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio546587_track_files, R.array.Audio546587_track_titles, R.array.Audio546587_track_descriptions, R.array.Audio546587_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
        // "window" is the WINDOW_SERVICE name; the rotation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Tints the controls from the theme now; onToolbarSwatchReady can apply another color
        // later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the progress spinner shown while info is fetched.
     * Android recreates shown managed dialogs after recreation and calls onPrepareDialog again,
     * which rebuilds their content from the saved fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the info dialog is no longer
                // treated as open when state is saved again.
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio546587.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio546587.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling a fetch clears the pending item and removes the cached
                        // dialog, so a new one is created next time.
                        if (Audio546587.this.infoTask != null) {
                            Audio546587.this.infoTask.cancel(true);
                            Audio546587.this.infoTask = null;
                            Audio546587.this.pendingTrackInfoItem = null;
                            Audio546587.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    /**
     * Cancels the fetch and drops the pending item, which onSaveInstanceState has already saved by
     * now. It also stops the blink timer so the timer no longer touches views.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinkController.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the fields that onCreate restores, under the same keys. The scroll offset is read
     * from the info dialog only while it shows; otherwise its key is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists are refreshed on return. A list recorded as EXPANDED is expanded
     * again, and a SAVED one is loaded with a 24-hour maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio546587_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services once and registers the three receivers, each only if not already
     * present. It then resets the controls, which show the idle state until the playback
     * connection fires.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent initIntent = new Intent("com.mivorio.dev614087.app988445.audio.action.START", null, this, AudioService.class);
            initIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
            bindService(initIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so onStop can unbind both together.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // onStop sets each receiver field back to null, so each receiver is registered once per
        // start.
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app988445.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves the expandable list unless the manager is already saving or expanding. It then cancels
     * the sync, unbinds, unregisters the receivers and drops the cached views, undoing onStart so
     * that the next onStart begins from scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio546587_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cancelled sync is dropped, so startCacheSync can start a fresh one after the next
        // bind.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only when a bind was issued, since unbinding a connection that is not registered
        // throws IllegalArgumentException.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are looked up again on their next use.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and plays its current
     * index. Previous and next go through the service when it plays this playlist; otherwise they
     * only move the local current index and redraw the rows, without starting playback. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always replaces the service's list with this one, even when another
                    // playlist was playing. With no playlist, the index sent is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapterWrapper = this.recyclerView.getAdapter();
                    if (adapterWrapper != null) {
                        adapterWrapper.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapterWrapper = this.recyclerView.getAdapter();
                    if (adapterWrapper != null) {
                        adapterWrapper.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toast text confirms the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu entry stores its action in the group id and the track position in the item id, and
     * onContextItemSelected decodes both. The groups are 6 for track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share and 11-19 the download entries. Track info is offered only
     * when the item exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // With no playlist or an invalid position, no entries are added.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isGsmPhone, which is false only when the device
            // reports no phone type.
            if (this.ringtoneEnabled && isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The download entries follow the track's cache state and the player; they are
            // offered only for cacheable tracks that are not live streams.
            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                CacheItem.CacheState cacheState = this.cacheService != null ? this.cacheService.getCacheItem(track.uri).state : CacheItem.CacheState.NONE;
                boolean cached = this.cacheService != null && this.cacheService.isCached(track.uri);
                boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
                // current means the service plays this playlist and the row is its current index;
                // the resume, pause and stop entries depend on it.
                boolean current = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                if (!cached && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cached) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                // For example, the current row gets resume and stop while paused, and pause and
                // stop while playing.
                if (current && this.audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                if (current && this.audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Starting over a track that is not the current one needs the cache service.
                if (current || this.cacheService != null) {
                    menu.add(18, position, 0, R.string.audio_context_menu_start_over);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Reads the action from the group id and the track position from the item id, both set in
     * onCreateContextMenu. Items with id -1 come from elsewhere and go to the base class. Every
     * handled group returns true, even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        String mediaName;
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    // If system settings can be written, the request goes straight to the storage
                    // check; otherwise it goes through the settings screen first. For example,
                    // ringtone on row 4 without settings access runs
                    // requestSettingsPermissionThenSet(1, 4), then the settings screen, then
                    // onActivityResult with code 50, then requestPermissionThenSet(1, 4), and
                    // finally setTrackAs(4, TYPE_RINGTONE).
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, position);
                        break;
                    }
                    requestSettingsPermissionThenSet(1, position);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, position);
                        break;
                    }
                    requestSettingsPermissionThenSet(2, position);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, position);
                        break;
                    }
                    requestSettingsPermissionThenSet(3, position);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            mediaName = buildNowPlayingText(audioItem);
                            // An item with no title and no URI yields empty text, which is
                            // replaced by listening_to with the app name.
                            if (mediaName.length() == 0) {
                                mediaName = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.defaultColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", mediaName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // The fetch starts in onPrepareDialog for the progress dialog, which reads
                        // this pending item.
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next().
                        // PendingIntent matching ignores extras, so without distinct codes the
                        // play intents for different tracks would resolve to the first one
                        // created, along with its extras.
                        int requestCode = IdGenerator.next();
                        Playlist parentPlaylist = this.playlist;
                        String title = audioItem.title;
                        // The play request carries the track index, playlist id, manager action
                        // prefix and title, plus a PendingIntent for the manager's load of the
                        // saved playlist. It is handed to the cache service as the autoplay intent
                        // for this download.
                        Intent playIntent = new Intent("com.mivorio.dev614087.app988445.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                        if (parentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_ID", parentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_MANAGER_PREFIX", Audio546587_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app988445.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio546587_PlaylistManager.createLoadIntent(this, "Audio546587_playlist.json");
                        // The load PendingIntent also gets its own fresh request code.
                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent listenToMeIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service queues the download directly; otherwise the cache
                        // service is started with a DOWNLOAD action that carries the same autoplay
                        // intent.
                        if (listenToMeIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.uri, false, true, listenToMeIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY_INTENT", listenToMeIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Makes the same bound-or-intent choice as download-and-play, without
                        // autoplay.
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both entries go through playTrack, which hands the list to the service and starts
            // the play action for the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // The row's state is checked again, because playback may have moved on since
                    // the menu was built.
                    boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean needUpdate = false;
                    // The current track is sought to 0 and its stored progress reset. For any
                    // other track, only the stored progress is reset, which needs the cache
                    // service, the same condition under which the menu offered the entry.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the options menu. Share is kept as an always-shown action or removed, and the
     * refresh item is kept only when refreshNeeded is set, with a reference held for the
     * animation. A deferred animation request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is reassigned each time the menu is created, so startRefreshAnimation
        // always uses the current item.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display, so the checked submenu items follow the stored modes even
        // after the buttons change them.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem firstItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (firstItem != null) {
                    firstItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Integer selectedItemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        selectedItemId = Integer.valueOf(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedItemId = Integer.valueOf(R.id.repeat_mode_all);
                        break;
                    default:
                        selectedItemId = Integer.valueOf(R.id.repeat_mode_off);
                        break;
                }
                MenuItem secondItem = repeatMenu.findItem(selectedItemId.intValue());
                if (secondItem != null) {
                    secondItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Share prefers the service's now-playing text when a track is
     * prepared, whatever playlist it comes from, then the playlist's current item, and finally the
     * app name. The shuffle entries are not marked handled, so they also reach the base class; the
     * repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.share:
                String mediaName = "";
                // A prepared service supplies its text unless it is the no_track string, followed
                // by the URI when the item is remote.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        mediaName = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (mediaName.length() > 0) {
                            mediaName = mediaName + " ";
                        }
                        mediaName = mediaName + currentTrack.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    // With no prepared track, the playlist's current item is described; an index
                    // of -1 means there is none.
                    mediaName = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (mediaName.length() == 0) {
                    mediaName = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.defaultColor)});
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", mediaName);
                startActivity(shareIntent);
                handled = true;
                break;
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The scroll position is saved first, then the list is expanded again from the
            // resources.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        // Evaluates to handled || super.onOptionsItemSelected(item).
        return !handled ? !super.onOptionsItemSelected(item) ? false : true : true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position, player state and current index on every pause;
     * refreshPlaylistAdapter restores the scroll from them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        this.configChanging = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546587_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means no swatch, so the controls bar keeps its background. The theme colors
     * are then reapplied with the defaultColor parameter, which shadows the field of the same
     * name.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(defaultColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkTheme(this, "material");
    }

    /**
     * Sets the mode on the local list and on the service's list, shuffling each when shuffle is
     * turned on. It then updates the icon and stores the mode under PLAYLIST_MODE, where every
     * later load reads it. The service list is shuffled only when there is no local list or when
     * hasSameOrder reports a different order. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit stores the mode before the method returns.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shuffle on keeps the current drawable, tinted with the base color; off and any other mode
     * restore the shuffle icon in the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field. The mode
     * is then stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent color. ONE_TRACK uses the single-repeat icon
     * and ALL_TRACKS the plain icon, both in the base color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist;
     * otherwise the play button shows. For example, a Playing broadcast for this playlist passes
     * true and swaps play for pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean correctPlaylist = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (correctPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (correctPlaylist) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the local current index first, so the row selection changes even without a service.
     * Playback starts only when the adapter has an item at that index and the service is bound.
     * The service then receives this playlist and a play action for the index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next update.
            this.trackTitleView = null;
            // Without a finished binding, the play intent is also bound and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Resets the controls to idle with the no_track title when the service is missing or holds
     * another playlist. Otherwise it enables seeking and loads duration, position and title from a
     * prepared service. It also schedules the progress poll while playing and installs the seek
     * listener.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapterWrapper = this.recyclerView.getAdapter();
                if (adapterWrapper != null) {
                    adapterWrapper.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no title view is cached yet or the no_track text
                // is showing, so a title set by a broadcast, such as an error message, is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second poll that progressUpdater continues while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Each call installs a new listener, which replaces the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when this playlist is playing; the
                    // elapsed-time label follows the drag either way.
                    if (fromUser && Audio546587.this.audioService != null) {
                        if (Audio546587.this.isPlayingThisPlaylist()) {
                            Audio546587.this.audioService.seekTo(progress);
                        }
                        Audio546587.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other type; callers pass only those three.
     */
    private String getRingtoneTypeName(int audioType) {
        switch (audioType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for ringtones, that isGsmPhone holds. Each failure
     * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setTrackAs(int position, int audioType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(position)) {
                    track = this.playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(audioType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isGsmPhone() && audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_ITEM", track);
                        setRingtone.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(setRingtone);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(audioType)}), Toast.LENGTH_LONG).show();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedList) {
        // Callers have already assigned loadedList to this.playlist, so the matches test compares
        // the service list with the loaded list itself.
        if (this.audioService != null && loadedList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service playing a different playlist keeps it and is not handed the loaded
                    // list.
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // The service list's index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched for in the loaded
                    // list, first by equality and then by URI. For example, a service index of 2
                    // whose current item X sits at 5 in the loaded list gives index 5.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem trackFromService = this.audioService.getCurrentItem();
                        if (trackFromService != null) {
                            newTrackIndex = loadedList.indexOf(trackFromService);
                            if (newTrackIndex == -1) {
                                newTrackIndex = loadedList.indexOfUri(trackFromService.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that does not fit the loaded list, including -1, leaves the loaded
                    // list's current index unchanged.
                    if (loadedList.isValidIndex(newTrackIndex)) {
                        loadedList.setCurrentIndex(newTrackIndex);
                    }
                }
                // The loaded list takes over the service's player state.
                loadedList.playerState = this.audioService.getPlayerState();
            }
            // Also reached when the service had no list, in which case it simply receives the
            // loaded one.
            this.audioService.setPlaylist(loadedList);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Metadata task callbacks call this, so the dialog work is posted to the main-thread handler.
     * The task and pending item are cleared at once; the posted runnable closes the progress
     * dialog, fills the info fields and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio546587.this.removeDialog(3);
                    String shoutcastInfo;
                    // A null result or the LoadResult.empty() instance shows only the item title
                    // and no listener section.
                    if (result != null && result != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A song title from the result goes below the item title after a blank
                        // line; "Radio" and "Song" give "Radio", an empty line, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            Audio546587.this.trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            Audio546587.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline (a non-zero online means online),
                        // current and unique listeners, peak, maximum, and bitrate.
                        shoutcastInfo = new StringBuilder()
                                .append(Audio546587.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                                .append(Audio546587.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(newline)
                                .append(Audio546587.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(newline)
                                .append(Audio546587.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(newline)
                                .append(Audio546587.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)})).toString();
                    } else {
                        Audio546587.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Audio546587.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides their sections.
                    Audio546587.this.trackInfoArtist = "";
                    Audio546587.this.trackInfoAlbum = "";
                    Audio546587.this.trackInfoYear = "";
                    Audio546587.this.trackInfoDescription = item.description;
                    Audio546587.this.trackInfoScrollY = 0;
                    Audio546587.this.showingTrackInfo = true;
                    Audio546587.this.showDialog(2);
                    Audio546587.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info dialog from the saved fields or, for the progress dialog, starts the fetch
     * for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            View heading;
            View line;
            TextView text;
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows track_has_no_title.
                titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            line = this.trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text hide together when its text is empty and
            // show together otherwise. Album, year, listener info and description follow the same
            // pattern.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // Only a non-empty description restores the scroll offset. The scroll is
                    // posted so it runs after the current pass, once the new text is in place.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio546587.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch for the pending item. A live stream goes to LiveStreamMetadataTask
            // unless its URI equals lastBadHtml, in which case the info is shown at once without
            // metadata. An asset goes to AssetMetadataTask, and every other item to
            // FileMetadataTask.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            // A null pending item, such as after a recreation with nothing pending, only closes
            // the dialog.
            if (audioItem != null) {
                OnResultListener callback;
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        // The live-stream callback records the URI in lastBadHtml when the fetch
                        // yields no result or fails, so the next request for that stream skips the
                        // fetch.
                        callback = new OnResultListener() {
                            public final void onResult(AudioItem clickedItem) {
                                Audio546587.this.lastBadHtml = clickedItem.uri;
                                Audio546587.this.showTrackInfo(clickedItem, LoadResult.empty());
                            }

                            // A null result is handled as no result.
                            public final void onResult(AudioItem clickedItem, LoadResult result) {
                                if (result == null) {
                                    onResult(clickedItem);
                                } else {
                                    Audio546587.this.showTrackInfo(clickedItem, result);
                                }
                            }

                            // A failure closes the progress dialog and shows a toast; no info
                            // dialog opens.
                            public final void onResult(AudioItem clickedItem, String message) {
                                Audio546587.this.lastBadHtml = clickedItem.uri;
                                Audio546587.this.infoTask = null;
                                Audio546587.this.pendingTrackInfoItem = null;
                                Audio546587.this.removeDialog(3);
                                Toast.makeText(Audio546587.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        LiveStreamMetadataTask shoutcastTask = new LiveStreamMetadataTask(audioItem, callback);
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                // Failures for non-live items are not recorded, so every request fetches again.
                callback = new OnResultListener() {
                    public final void onResult(AudioItem clickedItem) {
                        Audio546587.this.showTrackInfo(clickedItem, LoadResult.empty());
                    }

                    public final void onResult(AudioItem clickedItem, LoadResult result) {
                        Audio546587.this.showTrackInfo(clickedItem, result);
                    }

                    public final void onResult(AudioItem clickedItem, String metadata) {
                        Audio546587.this.infoTask = null;
                        Audio546587.this.pendingTrackInfoItem = null;
                        Audio546587.this.removeDialog(3);
                        Toast.makeText(Audio546587.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(audioItem, callback);
                    this.infoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        // The playlist folder is put in front of the asset name. Folder "audio"
                        // and URI "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the
                        // name as it is.
                        String path = this.playlist != null ? this.playlist.folder : null;
                        if (!(path == null || "".equals(path))) {
                            fileName = path + "/" + fileName;
                        }
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, and the catch turns that into a toast.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio546587.this.removeDialog(3);
                                    Toast.makeText(Audio546587.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Every item that is neither a live stream nor an asset is read by
                // FileMetadataTask from its URI.
                FileMetadataTask probeTask = new FileMetadataTask(audioItem, callback);
                this.infoTask = probeTask;
                probeTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Posted so the dialog is removed after showDialog has finished preparing it.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio546587.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Finishes a storage permission request from requestPermissionThenSet. A grant for code 1, 2
     * or 3 sets the pending track as ringtone, notification or alarm sound. A denial, or the empty
     * result arrays of an interrupted request, does nothing. The pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is ignored and
     * canWriteSettings is checked directly. If the permission is now held and a request is
     * pending, the flow continues with the storage check; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestPermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible. It also
     * stores the playlist's player state name and current index, all in the activity's private
     * preferences.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Shared preferences that hold the shuffle and repeat modes, separate from the activity-only
     * preferences used for positions.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app988445.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins, with OFF when nothing is stored. valueOf never returns null, so
     * the fallbacks to the playlist, the service or OFF apply only when no preferences object is
     * returned. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works as getRepeatMode does, but reads PLAYLIST_MODE and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Null or empty text shows nothing; the toast is created on first use and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * True only with a bound service, a playlist, and the service holding that same playlist; most
     * service-driven updates on this screen depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Returns false for a null URI and true for any other URI that differs from lastBadHtml. While
     * lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Before Android M (API 23), writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no telephony manager is available or the phone type is anything but
     * PHONE_TYPE_NONE. On a device that reports NONE, the ringtone entry is hidden and setTrackAs
     * refuses ringtones.
     */
    private boolean isGsmPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
