/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives a bound AudioService by start-service intents while following its state
 * through local broadcasts. The playlist is either built straight from resource arrays or obtained
 * through Audio546590_PlaylistManager, which loads, expands and saves it in the background and
 * reports back by broadcast; the receiver then installs the new list and hands it to the service.
 * onStart binds AudioService and AudioCacheService and registers the receivers, and onStop undoes
 * all of that, cancels the cache pass and saves the playlist. Shuffle and repeat modes live in
 * shared preferences, and a per-track context menu offers track info, sound settings, sharing and
 * cache actions.
 */
package com.mivorio.dev614087.app988445;

import android.Manifest;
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

import com.mivorio.dev614087.app988445.Playlist.RepeatMode;
import com.mivorio.dev614087.app988445.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles the control buttons through onClick, row taps through onItemClick and row long presses
 * through onCreateContextMenu. Context menu entries encode the action in the group id and the
 * track position in the item id, and onContextItemSelected decodes both.
 */
public class Audio546590 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog calls: showDialog creates each dialog once through
     * onCreateDialog, and onPrepareDialog runs before every display. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch for pendingItem.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The cache actions use the literal groups 11 to 19 in both
     * onCreateContextMenu and onContextItemSelected, so these constants must stay outside that
     * range.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Passed to startActivityForResult for the system write-settings screen and checked in
     * onActivityResult; it is separate from the runtime permission codes below.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Each code is both the runtime permission request code and the selector of which sound type
     * to set, switched on in requestStoragePermissionAndSet and onRequestPermissionsResult.
     */
    private static final int WRITE_STORAGE_PERMISSION_RINGTONE_REQUEST = 1;
    private static final int WRITE_STORAGE_PERMISSION_NOTIFICATION_REQUEST = 2;
    private static final int WRITE_STORAGE_PERMISSION_ALARM_REQUEST = 3;
    /**
     * Hold the request code and track position while a permission dialog or the settings screen is
     * open; -1 in either means nothing is pending. Each way out of the flow resets both, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * Keys for the instance state written in onSaveInstanceState and read back in onCreate. The
     * GettingTrackInfo entry holds the AudioItem whose metadata fetch was in progress, so the
     * fetch can start again after recreation.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private static final String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the theme named material.
     */
    private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays need expanding through the playlist manager. It gates the save
     * in onStop and the reload in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Menu item whose action view serves as the refresh spinner; null until the options menu is
     * created, or when the refresh entry has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null, so onCreateOptionsMenu
     * can show the spinner once the menu exists.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh entry; saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Inflated once in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState
     * for the description's scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, kept in fields and in the saved state so onPrepareDialog
     * can rebuild the dialog after the activity is recreated. showTrackInfo fills them and the
     * dialog's buttons clear showingTrackInfo.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose metadata is being fetched; non-null while the progress dialog is up. It is saved
     * in the bundle so a recreated activity starts the fetch again, and it is cleared on success,
     * error, cancel or destroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled in onDestroy or when the progress dialog is cancelled.
     */
    MetadataTask activeTask;
    /**
     * Uri of the last live stream whose metadata lookup failed. While a request names the same
     * uri, isDifferentHtml returns false and the dialog opens with an empty result instead of
     * fetching again.
     */
    volatile String lastHtml;
    /**
     * -1 until onCreate fills it from AppNames.getNameId; the value is passed to AppNames.getName
     * when building the fallback share text.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * When true, the next point at which both a playlist and a service are present plays track 0;
     * onCreate sets it false.
     */
    private boolean playFirstOnLoad;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheSession;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast created on first use and reused by showToast, so repeated mode changes update a
     * single toast instead of creating a new one each time.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Starting colors replaced by applyToolbarTheme, which onCreate calls and onToolbarSwatchReady
     * calls again. themeColor tints the play controls and time texts, iconColor the shuffle and
     * repeat indicators.
     */
    private int themeColor = -536870913;
    private int iconColor = -536870913;
    /**
     * In-process broadcasts only; the audio service and the playlist manager report to this
     * activity through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * True from the bindService call until onStop. Together with serviceBound it keeps onStart
     * from binding a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu and share menu entries; each one is checked both when the menu
     * is built and when the entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Flipped on each blink tick to alternate the elapsed-time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; used to touch
     * dialogs from metadata callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Null while unregistered: onStart registers a receiver only when its field is null, and
     * onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. It is read only on a fresh
     * launch and consumed once, by onServiceConnected or by refreshAdapter, whichever first sees
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // Listens to notifications from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignores every broadcast unless the service is playing this activity's list, so
            // playback started from another list leaves these controls alone.
            if (!isPlaybackActive())
                return;

            if ("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                // The state extra must be present and name a PlayerState exactly, because
                // valueOf throws on a null or unknown name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // A new track is starting: the seek bar and elapsed time go back to zero, and
                    // the pause button shows if this list is active.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Blanks the title unless it already shows the no_track text; a track title
                    // becomes empty, while no_track is kept as it is.
                    case Stopped: {
                        resetSeekPosition();
                        updatePlayControls(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // refreshPlaybackUi reads the duration and position again and restarts the
                    // once-per-second progress poll.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopTitleBlink();
                        break;
                    }
                    // The elapsed time blinks while paused; Preparing, Stopped and Playing each
                    // stop the blink.
                    case Paused: {
                        updatePlayControls(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    }
                }
                // Redraws every row so the current-track marker matches the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev614087.app988445.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A text that arrives while the service
                // is stopped and a real title is showing becomes empty, matching the Stopped case
                // above.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app988445.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place until the next title update replaces
                // it.
                String message = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Listens to notifications from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is handed to the service, while an expansion error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, by comparing the service's list with
                // the old local one; a service without a list also counts. When true, audioService
                // is known to be non-null for the calls below.
                boolean sameTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the swap, so the loaded list takes
                // the user's current choices instead of whatever it was saved with.
                RepeatMode existingMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546590_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the saved playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the new list to the service and keeps its current
                    // track selected; refreshAdapter then shows the list and starts a cache pass.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back to the file, now carrying the current modes.
                    savePlaylist();
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // Blink the elapsed time while paused
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Rebuilds the list from the resource arrays instead; expandPlaylist asks the
                // manager to save after expanding and shows the spinner until PLAYLIST_EXPANDED or
                // an expansion error arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, which the expand request already
                // asks the manager to do. The spinner is hidden even when no playlist came back.
                boolean sameTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode existingMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546590_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Used the expanded playlist, so set the modes now
                    playlist.repeatMode = existingMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only an expansion error has a
                // spinner to hide, and valueOf throws on a name that is not a constant.
                String status = intent.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app988445.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles each tracked cache entry of the playlist with the files on
     * storage and with the service's playback state. It returns a Boolean telling whether any
     * entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Storage and download availability are read once per pass, not once per track.
                boolean storageAvailable = NetworkUtils.isStorageReadable();
                boolean canDownload = NetworkUtils.canDownload();
                if (audioService != null) {
                    // When the service plays some other list, currentItem is the empty item, so no
                    // row counts as current and each PLAYING or STREAMING entry is moved to
                    // STOPPED.
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checking for cancellation on each track lets onStop end a long pass between
                    // tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);
                        // Check if it is in the cache
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A flag survives only on readable storage with a non-empty path whose cached file
                            // exists. Any failing condition clears it.
                            if (cacheItem.flagged) {
                                // Check if it still needs to be flagged
                                if (!storageAvailable || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                    // It is no longer ready to play
                                    audioCacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if it became ready to play
                                if (storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setFlagged(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry is started here only on writable storage, and only
                            // for cacheable, non-live items.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                // Start the download if it is still queued
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    audioCacheService.download(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !sameItem)) {
                                // Stop if playing or streaming and no longer the current item
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status is written last and for any uri, tracked or
                        // not: STREAMING or PLAYING while playing, PAUSED while paused, and
                        // untouched while stopped.
                        if (sameList && sameItem) {
                            if (audioService.isPlaying()) {
                                // Playing or streaming
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service, so only refresh the cache flags
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        // Check if it is in the cache
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.flagged) {
                                // Check if it still needs to be flagged
                                if (!storageAvailable || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                    // It is no longer ready to play
                                    audioCacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if it became ready to play
                                if (storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setFlagged(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the redraw after a cancel and when nothing changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() may yield null; the null checks below then skip every step that
            // needs the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the playback UI just in case
            refreshPlaybackUi();

            // A service already paused on this list makes the elapsed time blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Blink the elapsed time while paused
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Reconciles the two lists. An empty service takes the local list; a service holding
            // the same tracks lends its own object to this activity and the adapter, so both share
            // one current index and state; a service holding a different list is left alone, which
            // keeps isPlaybackActive false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so set it to our playlist
                    audioService.setPlaylist(playlist);
                    // We want it to start at the beginning, but not play
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    // We want it to start at the beginning, but not play
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Shares the auto-play rule with refreshAdapter, so whichever of the two first
                // runs with both a playlist and a service handles the request.
                if (autoPlayTrack >= 0) {
                    // Launch at the specified index and start playing
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Sets the cache file and calls mergeCache with this activity's own cache file, then
            // starts the first sync pass now that the cache service is there.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio546590_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The session object is dropped along with the binding.
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between shown and hidden; stopTitleBlink stops the
     * timer and leaves the view shown.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second through seekBar.postDelayed; refreshPlaybackUi starts it
     * whenever playback is running.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // This loop ends when the player stops playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here so onStart can register the receivers with it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546590_activity_title);

        // The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
        // id from its own layout instead of taking one from the stub.
        ViewStub inflater = (ViewStub) findViewById(R.id.music_controls);
        if (inflater != null) {
            inflater.setLayoutResource(R.layout.music_controls);
            inflater.setInflatedId(View.NO_ID);
            View inflated = inflater.inflate();
            if (inflated == null)
                inflater.setVisibility(View.GONE);
        }

        // Looked up after the stub has been inflated, so buttons that come from the controls
        // layout are found; each takes this activity as its click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        // Set up the shuffle and repeat mode indicators so you can toggle their value
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled while still at the -1 default.
        if (accentColor == -1)
            accentColor = AppNames.getNameId(this);

        // Restores the track info state; a restored pendingItem means a fetch was in progress, and
        // gettingInfo then changes the age limit passed to the playlist load below.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            gettingInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The restored title shows at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_PROGRESS_VISIBLE);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // When the manager is idle this activity picks the source itself: an expandable list is
        // loaded from the saved file, and a plain one is built here synchronously from the
        // resource arrays.
        if (!Audio546590_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546590_track_types, R.array.Audio546590_track_files);
            // The playlist manager is not managing us, so we manage the playlist and populate the recycler with the expanded playlist
            if (playlistExpandable) {
                // The load passes 86400000 ms, which is 24 hours, as MAX_AGE_MILLISECS; while a
                // track info request or dialog is being restored it passes 0 instead.
                refreshNeeded = true;
                // Load or save the playlist
                loadPlaylist(!gettingInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // We just use the default static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Audio546590/playlist_988445_614087_546590";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio546590_track_files, R.array.Audio546590_track_titles, R.array.Audio546590_track_descriptions, R.array.Audio546590_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                // refreshAdapter then creates or updates the adapter, starts a cache pass and
                // applies any auto-play request.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy with this list; its result arrives through
            // PlaylistManagerReceiver once onStart registers it.
            if (savedInstanceState == null) {
                // There was no orientation change, so we need to refresh at startup
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio546590_track_types, R.array.Audio546590_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If we are waiting on the playlist manager, show the refresh spinner again
            if (Audio546590_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Volume buttons should control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

        // Save the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme resolve the color from the toolbar_theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Nothing is reloaded for a list built from resources. For an expandable list the
        // manager's last status decides: EXPANDED runs the expansion again, SAVED reloads the file
        // with the 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            // Expand or load the playlist depending on what the playlist manager last did
            PlaylistStatus status = Audio546590_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // AudioService and AudioCacheService are bound together under the same flags, so onStop
        // unbinds both together.
        if (!serviceBound && !serviceBinding) {
            // Bind to LocalService
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app988445.audio.action.START", null, Audio546590.this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(Audio546590.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app988445.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Uses whatever service reference is held at this point; onServiceConnected refreshes
        // again once the binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is issued while the manager is already saving or expanding this list.
        if (playlistExpandable && !Audio546590_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the cache pass between tracks; clearing the field is what lets startCacheSync run
        // a new pass later.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the views forces fresh lookups; with trackTitleView null, refreshPlaybackUi
        // replaces the title with the service's now-playing text.
        trackTitleView = null;
        seekBar = null;
        // Also clears any remembered spinner request, so a later menu creation does not replay it.
        hideRefreshSpinner();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentHelper.checkTheme(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set; otherwise onCreate's getParcelable returns null
        // and no fetch starts again.
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured from the live dialog only while it is showing; otherwise
        // the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_PROGRESS_VISIBLE, progressWhenReady);
        outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels the metadata task and drops the pending item, the service reference and the
        // blink timer before the base class tears down.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
     * name and current index, in this activity's private preferences. refreshAdapter reads
     * listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here runs before the activity can be stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Shows the pause button only when hasTrack is true and the service plays this list; otherwise
     * the play button. For example, with the service playing another list, a call with true still
     * shows play.
     */
    private void updatePlayControls(boolean hasTrack) {
        boolean playing = hasTrack && isPlaybackActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetSeekPosition() {
        // The views are looked up lazily and cached; onStop clears the cached seek bar and title
        // view.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so saved state and later
        // comparisons still see the text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the toast is created once with empty text and reused
        // for each message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up, because after stopping the
     * timer it must make that view visible again.
     */
    private void stopTitleBlink() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays the tapped row; playTrack sends a play request only when the adapter has an item at
     * that index and a service is held.
     */
    @Override
    public void onItemClick(int trackIndex) {
        // Do nothing if the track index is bad
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        String name = getAnalyticsEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid position: a header with the track title, then one
     * entry per allowed action, each added with the action as group and the position as item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, the same check setMediaAsSound makes again.
            if (ringtoneAllowed && hasCellularService())
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            // Cache entries: groups 11-19, for cacheable, non-live tracks only.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a cache service, cached is false and the state is NONE, so both download
                // entries are offered. A QUEUED track shows only cancel download; a cached one
                // shows play and delete download.
                boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
                boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
                if (!cached && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                if (cached)
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                // The service's current track of this list can be resumed, paused or stopped.
                boolean current = isPlaybackActive() && playlist.isCurrentIndex(position);
                // isPlaybackActive being true guarantees audioService is non-null here.
                if (current && audioService.isPaused())
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                if (current && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                if (current && (audioService.isPlaying() || audioService.isPaused()))
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                // Start over is offered for every cacheable, non-live track.
                menu.add(18, position, 0, R.string.audio_context_menu_start_over);
                if (cached)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Streams get
     * their uri appended. A missing title falls back to the uri alone. A non-empty result passes
     * through listening_to.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                // Build string that describes the track
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0)
                    title = item.uri;
            }
        }
        return title == null || title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences file that holds
     * the list position. It stores REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev614087.app988445.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        RepeatMode repeatMode = null;
        if (settings != null) {
            // A missing key yields OFF; valueOf throws if the stored text is not a RepeatMode
            // name.
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // Default to the value in our playlist, then the service
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        ShuffleMode shuffleMode = null;
        if (settings != null) {
            // A missing key yields SEQUENTIAL; valueOf throws if the stored text is not a
            // ShuffleMode name.
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Default to the value in our playlist, then the service
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sends the manager a playlist carrying only the title, modes and id, together with the
     * resource array ids; the manager answers with PLAYLIST_EXPANDED or an error, and the expand
     * request also asks it to save the result to Audio546590_playlist.json. The spinner stays up
     * until the receiver hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546590_PlaylistManager.class);
        // The playlist manager keeps a copy of the playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Audio546590/playlist_988445_614087_546590";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The static slot is filled before startService, so the list is there when the manager
        // handles the intent.
        Audio546590_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546590_track_files);
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546590_track_titles);
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546590_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546590_track_types);
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546590_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.action.SAVE", null, this, Audio546590_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546590_playlist.json");
        // The list to save goes through the same static slot, filled before the save request
        // starts.
        Audio546590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.action.LOAD", null, this, Audio546590_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546590_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both callers assign the playlist field before calling, so playlist and loadedPlaylist
        // are the same object here. A service holding a different list keeps it; otherwise the new
        // list takes the service's player state and replaces the service's list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // When the service's index still points at its current item, that index is
                    // reused; otherwise the current item is searched for in the new list, first as
                    // an item, then by uri. Example: the service's index 3 no longer holds the
                    // playing track and the new list has it at 5, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new list's own selection as it is.
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs the cache sync once both the playlist and the cache service are there. onStop cancels
     * it, and the next start runs it again when the cache service reconnects.
     */
    private void startCacheSync() {
        // At most one pass runs at a time; the field is not reset when a pass ends, only in
        // onStop, so later calls before the next stop start nothing.
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as both item click and context
        // menu listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546590));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheSync();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Restores the row saved by savePlaybackState, or row 0 when none was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // If we already have an audio service then the playlist probably just got reloaded or expanded
        if (playlist != null && audioService != null) {
            // Auto-play fires only when the service is stopped, or is paused on a different list.
            // autoPlayTrack is consumed either way, so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending request or playFirstOnLoad nothing plays, and the method
                // returns before clearing playFirstOnLoad.
                if (!playFirstOnLoad)
                    return;
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
                    playTrack(0);
            }
            playFirstOnLoad = false;
        }
    }

    private void playTrack(int trackIndex) {
        // The local index is set first, so the selection moves even when no play request is sent.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // A play request goes out only when the adapter has an item at that index and a service is
        // held. The service receives the local list and starts at the beginning without
        // auto-resume.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces refreshPlaybackUi to take the title from the service again.
            trackTitleView = null;
            // If the binding has gone, this binds again with the play intent and returns;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void showRefreshSpinner() {
        // Expands the action view right away when the menu exists; otherwise records the request
        // for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only when the service is held and plays the same list as this activity; most controls
     * and broadcast handlers check it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // seekBar is looked up again on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Update the UI when the player activity is opened
            boolean active = isPlaybackActive();
            if (audioService != null && active) {
                seekBar.setEnabled(true);
                // Before the service has prepared a track, the bar stays at 0 with its maximum
                // unchanged.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The shown title is kept unless the view is missing, no text is stored, or it
                    // shows no_track. For example, after onStop cleared trackTitleView, the
                    // service's now-playing text replaces it.
                    String metaTitle = trackTitleView != null ? statusText : null;
                    if (trackTitleView == null || metaTitle == null || metaTitle.equals(getString(R.string.no_track))) {
                        metaTitle = audioService.getNowPlayingText();
                        setTrackTitle(metaTitle);
                    }

                    // Refresh the position
                    int position = audioService.getCurrentPosition();
                    String time;
                    // A position or duration of -1 shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    position = audioService.getDuration();
                    if (position != -1)
                        time = TimeFormatter.format(position);
                    else
                        time = "0:00";
                    setTotalTimeText(time);

                    // Starts the once-per-second poll, which stops rescheduling itself once
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only moves made by the user
                // seek, and only while this list is active; the elapsed time follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // If the user moved the slider, seek to the new position
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // playing comes from the service, so a prepared but paused track shows the play
                // button.
                final boolean playing = audioService.isPlaying();
                updatePlayControls(playing);
            } else {
                // Another list or no service: the bar is disabled, both times show zero, the title
                // shows no_track, blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives the local list and plays its current index, or 0 when there
                // is no playlist.
                audioService.setPlaylist(playlist);
                // We want it to start at the beginning, but not necessarily play
                audioService.startPosition = 0;
                // Trigger the Play action
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                startService(intent);

                String name = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When this list is active the service moves to the previous track; otherwise only the
            // local selection moves and the rows are redrawn, without playing anything.
            if (isPlaybackActive()) {
                // Trigger the Previous action
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Select the previous track
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same as previous, with the local advance marked as a manual move.
            if (isPlaybackActive()) {
                // Trigger the Next action
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Select the next track
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle the mode
            ShuffleMode shuffleMode = getShuffleMode();
            // Two states only: SEQUENTIAL turns shuffle on, and any other mode turns it off.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            RepeatMode mode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework calls this once per id and keeps the dialog until removeDialog;
        // onPrepareDialog refreshes the content before each show.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both the OK button and cancel clear the flag, so the dialog is
                                // not shown again after recreation and its scroll offset is no
                                // longer saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, clears pendingItem and
                        // removes the dialog, so the next request builds a fresh one.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    private boolean isDifferentHtml(String html) {
        // A null html counts as not different. Example: with lastHtml equal to a stream's uri,
        // that same uri gives false and any other uri true.
        return html != null && !html.equals(lastHtml);
    }

    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clears the fetch state at once; the dialog work is posted to the handler so it runs on
        // the main thread whichever thread the callback came from.
        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No result gives the item title alone and an empty stream section, which
                    // onPrepareDialog then hides.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        // A song title reported by the stream goes under the item title, two line
                        // breaks apart.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    private void setMediaAsSound(int position, int type) {
        // Sets a track as ringtone, notification or alarm sound through SetRingtoneService.
        // External storage must be mounted, the position valid, the track not a live stream, and a
        // ringtone also needs telephony; each failed check shows its own toast instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager types that the callers pass.
                        Toast.makeText(Audio546590.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio546590.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio546590.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio546590.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio546590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio546590.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularService() {
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having service; only PHONE_TYPE_NONE means
        // none.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API level M, writing system settings needs no runtime check, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestStoragePermissionAndSet(final int request, final int position) {
        // The pending request and position are recorded first, because the dialog and the
        // permission result arrive later and read them back.
        pendingPermissionRequest = request;
        pendingPermissionArg = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the confirmation dialog asks first and only OK sends the
            // request, with the stored code; otherwise the request goes out directly. Either way
            // the action then runs from onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog to request the permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio546590.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancelled
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelled
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
            return;
        }
        // Permission already granted: the action runs now and the pending state is cleared.
        switch (request) {
            case WRITE_STORAGE_PERMISSION_RINGTONE_REQUEST:
                setMediaAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_STORAGE_PERMISSION_NOTIFICATION_REQUEST:
                setMediaAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_STORAGE_PERMISSION_ALARM_REQUEST:
                setMediaAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    private void requestWriteSettingsPermission(final int request, final int position) {
        // Explains the need and, on OK, opens the system screen for this package's write-settings
        // permission. onActivityResult checks again and, if granted, continues with the storage
        // permission step.
        pendingPermissionRequest = request;
        pendingPermissionArg = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app988445"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                // Cancelled
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Maps the three RingtoneManager types to the display names used in the error toasts.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode is applied to the service, the local list, the indicator and preferences; menu
        // callers pass a null message to skip the toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // Store in our playlist
        if (playlist != null) {
            // Turning shuffle on reshuffles the local list each time it is chosen.
            playlist.shuffleMode = mode;
            if (ShuffleMode.SHUFFLE == mode)
                playlist.shuffle();
        }
        // But also store in the service's playlist, if available
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's list takes the mode too, and is shuffled only when it does not match the
        // local list, which was already shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (ShuffleMode.SHUFFLE == mode) {
                // Shuffle anyway if we don't have a playlist
                if (playlist == null || !servicePlaylist.matches(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only retints with themeColor and keeps the current drawable; every other
            // mode restores the shuffle drawable tinted with iconColor.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // OFF uses iconColor; ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS
            // keeps the repeat drawable, both ending tinted with themeColor.
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546590_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog from the stored fields. Artist, album, year, stream details
        // and description each show heading, divider and text only when the text is non-empty, and
        // hide all three otherwise.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or missing title shows the track_has_no_title text instead.
            if (title != null)
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artist != null)
                    artist.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (album != null)
                    album.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (year != null)
                    year.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcast != null)
                    shoutcast.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (description != null)
                    description.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO && pendingItem != null) {
            // Starts the fetch for pendingItem. Live streams are queried by uri, assets are opened
            // from the app's assets, and other items are read as files by their uri. Each path
            // ends in showTrackInfo on success, or in removing the progress dialog and a toast on
            // failure.
            final AudioItem currentItem = pendingItem;
            if (currentItem.type.isLiveStream()) {
                // Retrieve metadata from the stream
                final String html = currentItem.uri;
                if (isDifferentHtml(html)) {
                    pendingItem = currentItem;
                    LiveStreamMetadataTask task = new LiveStreamMetadataTask(new MetadataTaskDelegate() {
                        @Override
                        public void onLoaded(String url, final LoadResult result) {
                            showTrackInfo(currentItem, result);
                        }

                        @Override
                        public void onError(String url, Throwable error) {
                            // Recording the failed uri makes the next request for the same stream
                            // skip the fetch and show the item alone.
                            lastHtml = currentItem.uri;
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio546590.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                    activeTask = task;
                    String[] uri = {html};
                    task.execute(uri);
                } else {
                    // A stream whose last lookup failed opens the dialog without stream details.
                    showTrackInfo(currentItem, LoadResult.empty());
                }
            } else {
                pendingItem = currentItem;
                MetadataDelegate listener = new MetadataDelegate() {
                    @Override
                    public void onLoaded(String url, final LoadResult result) {
                        showTrackInfo(currentItem, result);
                    }

                    @Override
                    public void onError(String url, Throwable error) {
                        activeTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio546590.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                };
                if (currentItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    activeTask = task;
                    try {
                        String assetPath = currentItem.uri;
                        // A request restored before the playlist has loaded has no folder to go by.
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets in a folder are opened by their relative path
                        if (folder != null && !"".equals(folder))
                            assetPath = folder + "/" + assetPath;
                        // Example: uri "a.mp3" in folder "music" opens "music/a.mp3"; with no
                        // folder, or an empty one, the uri is opened as it is.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        activeTask = null;
                        pendingItem = null;
                        // The removal and toast are posted, so they run after the current
                        // showDialog call has returned.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio546590.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    FileMetadataTask task = new FileMetadataTask(listener);
                    activeTask = task;
                    String[] filename = {currentItem.uri};
                    task.execute(filename);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Nothing is pending, for example after a cancelled fetch, so the progress dialog is
            // removed right after it appears.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int theme) {
        // -1 means no primary color; the controls bar keeps its background, but the theme color is
        // still applied.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(theme);
    }

    private void applyToolbarTheme(int theme) {
        // -1 resolves the text color of the toolbar_theme style; if that attribute is missing,
        // themeColor keeps its previous value.
        if (theme == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                theme = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, attr));
                themeColor = theme;
            }
        } else {
            themeColor = theme;
        }
        // iconColor takes the style's accent color, falling back to themeColor. Play, pause,
        // previous, next and both time texts use themeColor; the shuffle and repeat indicators use
        // iconColor until updateShuffleIcon or updateRepeatIcon retints them.
        iconColor = themeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0)
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, attr), themeColor);
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(themeColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed the share entry always shows in the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only when refreshNeeded; a spinner requested before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display, checking the radio entries that match the modes stored in
        // preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // With a prepared track, the share text is the service's now-playing text wrapped
                // in listening_to, plus the uri of a remote track; otherwise describeItem of the
                // local current track. Example: now-playing "X" from a remote stream gives the
                // listening_to text for X, a space, then the stream uri.
                if (audioService != null && audioService.isPrepared()) {
                    String metaTitle = audioService.getNowPlayingText();
                    if (metaTitle != null && metaTitle.length() > 0 && !metaTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, metaTitle);
                    }
                    // Append the stream URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                // If nothing could be described, the message names the app instead.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                // intent to send the standard message
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before the expansion replaces the list, so
                // refreshAdapter can restore it.
                savePlaybackState();
                expandPlaylist();

                String name = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;

                // handled stays false for these two entries, so the base class is also offered the
                // item.
                setShuffleMode(shuffleMode, null);

                // Checking the radio button will be handled in onPrepareOptionsMenu
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single: {
                // The repeat entries take effect only when a playlist exists.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    if (item.getItemId() == R.id.repeat_mode_single)
                        repeatMode = RepeatMode.ONE_TRACK;
                    else if (item.getItemId() == R.id.repeat_mode_all)
                        repeatMode = RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);

                    // Checking the radio button will be handled in onPrepareOptionsMenu
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                // Trigger the Stop action
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Entries not handled here fall through to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // The item id is the track position and the group the action, as set up in
        // onCreateContextMenu; an id of -1 goes to the base class.
        if (menuId != -1) {
            int menuGroup = item.getGroupId();
            final Playlist currentList = playlist;
            boolean currentListValid = currentList != null;
            switch (menuGroup) {
                case MENU_TRACK_INFO: {
                    if (currentListValid) {
                        AudioItem selectedItem = currentList.getItem(menuId);
                        if (selectedItem != null) {
                            // The progress dialog then starts the fetch from pendingItem in
                            // onPrepareDialog.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_RINGTONE: {
                    // Set the selected track as a ringtone
                    if (ringtoneAllowed) {
                        // Without permission to write system settings, the settings screen comes
                        // first; onActivityResult then continues with the storage permission step.
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(WRITE_STORAGE_PERMISSION_RINGTONE_REQUEST, menuId);
                        else
                            requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_RINGTONE_REQUEST, menuId);
                    }
                    break;
                }
                case MENU_NOTIFICATION: {
                    // Set the selected track as a notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(WRITE_STORAGE_PERMISSION_NOTIFICATION_REQUEST, menuId);
                        else
                            requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_NOTIFICATION_REQUEST, menuId);
                    }
                    break;
                }
                case MENU_ALARM: {
                    // Set the selected track as an alarm
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(WRITE_STORAGE_PERMISSION_ALARM_REQUEST, menuId);
                        else
                            requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_ALARM_REQUEST, menuId);
                    }
                    break;
                }
                case MENU_SHARE: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (currentListValid) {
                            AudioItem selectedItem = currentList.getItem(menuId);
                            if (selectedItem != null) {
                                // Build string that describes the track
                                String shareMessage = describeItem(selectedItem);
                                if (shareMessage.length() == 0)
                                    shareMessage = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                                // intent to send the message
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                }
                case 11: {
                    // Cache the track and play it when the download completes
                    if (currentListValid) {
                        AudioItem selectedItem = currentList.getItem(menuId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from being treated as
                            // the same one as an earlier PendingIntent whose intent differs only
                            // in its extras.
                            int requestCode = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String title = selectedItem.title;
                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix, optional title and a PendingIntent that loads the
                            // saved playlist file; it is then wrapped in a PendingIntent for the
                            // cache service.
                            Intent newIntent = new Intent("com.mivorio.dev614087.app988445.audio.action.PLAY", null, Audio546590.this, AudioService.class);
                            newIntent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", menuId);
                            newIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                            if (activePlaylist != null)
                                newIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_ID", activePlaylist.id);
                            newIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_MANAGER_PREFIX", Audio546590_PlaylistManager.prefix());
                            if (title != null && !title.isEmpty())
                                newIntent.putExtra("com.mivorio.dev614087.app988445.extra.TITLE", title);
                            Intent playListIntent = Audio546590_PlaylistManager.createLoadIntent(this, "Audio546590_playlist.json");
                            newIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playListIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, newIntent, 0);
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service queues the download directly; otherwise the
                            // service is started with a download intent carrying the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Start the cache service, which plays the track once it is cached
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Download only
                    if (currentListValid) {
                        AudioItem selectedItem = currentList.getItem(menuId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // A bound cache service downloads directly; otherwise the service is
                            // started with a download intent whose AUTOPLAY extra is false.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if (currentListValid && audioCacheService != null) {
                        AudioItem selectedItem = currentList.getItem(menuId);
                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Play and resume both go through playTrack with the chosen position.
                    playTrack(menuId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when this track is the service's current one on the
                    // same list, matching the checks that added these entries.
                    if (audioService != null && currentListValid && (currentList.isSamePlaylist(audioService.getPlaylist()) && currentList.isCurrentIndex(menuId))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio546590.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && currentListValid && (currentList.isSamePlaylist(audioService.getPlaylist()) && currentList.isCurrentIndex(menuId))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio546590.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && currentListValid) {
                        // Rewind the track to the start
                        boolean applied = false;
                        // Start over on the service's current track seeks to 0 and clears its
                        // stored cache progress; on any other track only the stored progress is
                        // cleared, which needs the bound cache service. The rows are redrawn when
                        // either happened.
                        if (currentList.isSamePlaylist(audioService.getPlaylist()) && currentList.isCurrentIndex(menuId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentList.getUri(menuId), 0);
                            }
                            applied = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentList.getUri(menuId), 0);
                            applied = true;
                        }
                        if (applied) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (currentListValid) {
                        // Delete the selected item from the cache
                        AudioItem selectedItem = currentList.getItem(menuId);
                        if (selectedItem != null) {
                            // A bound cache service deletes the copy directly; otherwise the
                            // service is started with a delete intent for the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.uri);
                            } else {
                                // Start the cache service to delete the cached copy
                                Intent deleteIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Each handled group returns true, whatever the outcome of its action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On a grant the pending action runs with the stored position, and a denial does nothing.
        // The pending state is cleared afterwards for every code.
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_STORAGE_PERMISSION_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_STORAGE_PERMISSION_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Returning from the settings screen: with permission now granted and an action pending,
        // the storage step runs next, storing the same values again; otherwise the pending state
        // is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                // We now have permission to write settings so perform the selected action
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionArg);
            } else {
                // We still don't have permission
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Shows the content ad again once a delayed ad load is ready.
        AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }
}
