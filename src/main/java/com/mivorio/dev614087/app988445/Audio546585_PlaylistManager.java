/*
 * Handles load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each result as a local broadcast. Every step records a status both in a
 * volatile field and in private shared preferences, so the static helpers can report progress from
 * any component. The loaded or expanded playlist is kept in a static field and passed to
 * AudioService. Cancel requests are caught in onStartCommand on the main thread, so they can stop
 * the loader or expander while the worker is still busy with an earlier request.
 */
package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results through local broadcasts.
 */
public class Audio546585_PlaylistManager extends IntentService {

    /**
     * Replaced on each load and each save. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Holds the last value passed to setStatus, and broadcastError copies it into its error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and can be read through
     * getCurrentPlaylist when no request is running.
     */
    private static Playlist currentPlaylist;

    public Audio546585_PlaylistManager() {
        super("Audio546585_PlaylistManager");
    }


    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is fresh
     * enough; otherwise it returns null, with status STALE, ERROR_LOADING or NOT_FOUND. A maxAge
     * of zero or less turns off the age check. On success AudioService is told before
     * onHandleIntent sends its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        boolean playlistTooOld = false;
        long now;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null ) {
            try {
                // Load the current playlist and ignore if not fresh enough
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
                    // The time is taken before load runs, so the time spent loading does not count
                    // toward the age.
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86400000 (24 h) and a timestamp 25 h ago gives age 90000000, so
                    // STALE. A timestamp in the future gives a negative age and also counts as
                    // STALE.
                    if ((maxAge > 0) && ( age < 0 || age > maxAge)) {
                        playlistTooOld = true;
                    }
                    if (playlistTooOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create the playlist
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // Failed and cancelled loads both end here; onHandleIntent then checks for
                    // cancellation and replaces this with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This clause must stay above the IOException clause, because
                // FileNotFoundException is a subclass and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context even when no request
     * is running. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Creates an intent that loads the given playlist file without any
     * limit on its age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // A max age of 0 makes loadPlaylist skip the freshness check; without this extra,
        // onHandleIntent would use a one-day limit.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio546585_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    /**
     * Because this is a method and not a field, the static initializers below can call it no
     * matter where they stand in the class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.";
    }

    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app988445.";

    /**
     * Names the preferences file where setStatus writes the "STATUS" key and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app988445.Audio546585.PlaylistManager";

    // Broadcasts from PlaylistManager
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL takes effect in onStartCommand.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These keys are used both on incoming request intents and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * Each extra holds the id of a string-array resource; when the extra is absent the id read is
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the helpers around it, this reflects the last persisted status, not whether the worker
     * thread is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING
             || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING
             || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called after a successful load or expansion, before the matching broadcast goes out.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance; onCreate runs before any intent is
        // delivered, so it is set before onHandleIntent uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the request it targets. The cancel intent is still passed to
        // super and queued, but onHandleIntent does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly; loadPlaylist and
                    // onHandleIntent see this through isCancelled.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any active requests
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAge;
                // LOADING is persisted before any work starts, so isLoadingOrExpanding is true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A one-day limit applies only when the extra is missing; createLoadIntent always
                // sets it to 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // && binds tighter than ||.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason for the failure: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when the filename extra is null or empty; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if(playlist != null) {
                    String playlistId = playlist.id;       // Set in case cancelled for reporting/broadcasting errors
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty.
                    // A null filename with the flag set still passes this test; savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand the current playlist
                    Playlist expanded = null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The four arrays are passed in matching order; build returns the
                                // expanded playlist, which may be null.
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence, so a playlist built before the cancel is
                    // dropped and not broadcast.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which also becomes this class's
                        // current playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Optionally cache the expanded list
                        if (save) {
                            // Runs on the same worker thread right after the expanded broadcast,
                            // so the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or expanded yet, so there is
                    // nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  Handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new loader and stores it in playlistLoader; with status SAVING,
     * onDestroy will not cancel it. On success it sends the saved broadcast and returns early.
     * Every other path, including bad arguments, falls through to the error report below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If we get here we failed to save the playlist so handle it as an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes to disk before returning, so the new status is visible to readStatus as soon
     * as this method returns.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so each caller sets the status before calling this.
     * The filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error along with the current status

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(broadcast);
    }
}
