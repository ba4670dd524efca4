/*
 * Runs playlist jobs one at a time on a background worker thread: it loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, or saves the current
 * playlist to a file. Each job records its progress as a PlaylistStatus, both in a volatile field
 * and in private SharedPreferences, so other components can poll it through readStatus and the
 * is-helpers without binding to the service. Results go out as local broadcasts carrying filename,
 * playlist id or status extras. A successful load or expand replaces the static currentPlaylist.
 * Cancel requests are caught in onStartCommand, before they are queued, and each job checks for
 * them after its loader or expander returns.
 */
package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546586_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app988445.Audio546586.PlaylistManager.";
    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named after the prefix
     * without its final ".".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    protected static final String EXTRA_PREFIX = "com.mivorio.dev614087.app988445.PlaylistManager.extra.";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; sendError copies this value into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance; an expand or save queued after the service has
     * stopped and been recreated still sees the playlist from the last successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audio546586_PlaylistManager() {
        super(Audio546586_PlaylistManager.class.getSimpleName());
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because an expand may be
     * followed by a save in the same job.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any ContextWrapper even
     * when no service instance exists; it returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Max age 0 makes loadPlaylist accept the file however old it is. An intent without this extra
     * falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546586_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the loader that savePlaylist creates, so a running save is
        // left alone; only a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Resources resources;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 24 * 60 * 60 * 1000 is 86,400,000 ms (one day), used only when the
                // extra is absent.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation wins over a result: a playlist loaded just before a cancel is
                // discarded and reported as CANCELLED_LOADING. A cancelled expander left over from
                // an earlier expand job of this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intentComplete = new Intent();
                        intentComplete.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        intentComplete.putExtra(EXTRA_FILENAME, filename);
                        intentComplete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentComplete);
                    }
                } else {
                    Intent intentComplete = new Intent();
                    intentComplete.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    intentComplete.putExtra(EXTRA_STATUS, status.name());
                    intentComplete.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentComplete);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                final String playlistId;
                // Expansion builds on whatever playlist is current; with none loaded, the job ends
                // with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    playlistId = original.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                playlist = null;
                // All four array ids must be supplied; 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving here. A null filename with the flag true
                // gives !"".equals(null) == true, so the save runs and savePlaylist reports
                // ERROR_SAVING.
                final boolean shouldSaveAfterExpand = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                } else if (null == playlist) {
                    if ((resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // carry the original playlist's settings over to the expanded one
                            expander.shuffleMode = original.shuffleMode;
                            expander.repeatMode = original.repeatMode;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel from onStartCommand during addTracks or build turns the job into
                // CANCELLED_EXPANDING, even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Gets the expanded playlist, before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intentComplete = new Intent();
                        intentComplete.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentComplete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentComplete);
                    }
                    // The save runs in the same job after the expanded broadcast, so the status
                    // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (shouldSaveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current when the job runs; with no current playlist,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so it can flag a job
        // that is still running on the worker thread. The cancel intent is still passed to super
        // and later reaches onHandleIntent, where it does nothing. stopSelf asks the service to
        // stop, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus status = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the load, so the age is measured against the
                // start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: maxAge 86,400,000 and a file stamped two days earlier gives an age of
                // 172,800,000, which exceeds the limit, so the result is STALE with a null
                // playlist. A timestamp in the future gives a negative age, which is also STALE
                // unless maxAge <= 0.
                long ageMilliseconds = now - loader.timestamp;
                if (maxAgeMilliseconds <= 0L || (ageMilliseconds >= 0L && ageMilliseconds <= maxAgeMilliseconds)) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called before onHandleIntent replaces currentPlaylist, so at this point
                    // getCurrentPlaylist still returns the previous playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    status = PlaylistStatus.STALE; 
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException catch, since FileNotFoundException is
                // its subclass.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // This local status shadows the field; FRESH and the ERROR_LOADING of a cancelled or
            // failed load are set directly above, and every other outcome is applied here.
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        PlaylistStatus status = null;
        setStatus(PlaylistStatus.SAVING);
        // Reusing the loader field lets onDestroy recognise this loader as a save while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
        }

        // The local status is set only by the IOException path; the success path has already
        // broadcast SAVED.
        if (status != null) {
            setStatus(status);
            sendError(filename, null);
        }
    }

    /**
     * Takes its status extra from the field, so every caller sets the failure status first; a null
     * filename or id is simply left out of the intent.
     */
    private void sendError(final String filename, final String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentError);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus from another component
     * right after this call sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
