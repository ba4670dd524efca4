/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every phase writes its status to a volatile field
 * and to private SharedPreferences, so the static query methods can read it back from any context.
 * The static currentPlaylist links the requests: a successful load stores it, expand reads and
 * replaces it, and save writes it out. Expanding or saving therefore needs a prior load or a
 * setCurrentPlaylist call. A CANCEL intent is acted on in onStartCommand on the main thread. There
 * it flags the running loader or expander, and the worker checks those flags once a load or
 * expansion returns.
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

import com.mivorio.dev614087.app988445.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app988445.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the results
 * through local broadcasts.
 */
public class Audio546592_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing here sets
     * it back to false, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns a new loader or expander for each request, while
     * onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent. Every broadcast
     * helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    // Track an in-memory copy of the current playlist
    private static Playlist currentPlaylist;

    /**
     * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send this value, so the specific status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name given to super is used to name the IntentService worker thread.
     */
    public Audio546592_PlaylistManager() {
        super("Audio546592_PlaylistManager");
    }

    /**
     * Prefix for action and broadcast names. Extras use extraPrefix instead, which has a different
     * form.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.";
    }

    /**
     * Name of the preference file holding the single "STATUS" key shared by readStatus and
     * setStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app988445.Audio546592.PlaylistManager";

    private static final String extraPrefix =
            "com.mivorio.dev614087.app988445.PlaylistManager.extra.";

    /**
     * Actions
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Matched in onStartCommand before the intent is queued, so it can interrupt work already
     * running on the worker thread.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";


    /**
     * MAX_AGE_MILLISECS is set to 0, which turns off the staleness check in loadPlaylist, so the
     * file loads whatever its age. The one-day default in onHandleIntent applies only when the
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String loadFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546592_PlaylistManager.class);
        intent.putExtra(extraPrefix + "FILENAME", loadFilename);
        intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist with status FRESH, or null with status STALE, NOT_FOUND or
     * ERROR_LOADING. On success it also notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long refreshTimeInMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();

                // Open the file; this sets the loader's timestamp
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: start 10,000 and timestamp 4,000 give a delta of 6,000. With a refresh
                // time of 5,000 the file is STALE and null is returned. A negative delta, meaning
                // a timestamp later than start, also counts as stale. A refresh time of 0 never
                // marks a file stale.
                long deltaInMillisecs = start - loader.timestamp;
                if (refreshTimeInMillisecs > 0 && ((deltaInMillisecs < 0) || (deltaInMillisecs >
                        refreshTimeInMillisecs))) {

                    // Save the status as stale
                    setStatus(PlaylistStatus.STALE);

                } else {
                    // Load the playlist.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent checks for
                    // cancellation and before currentPlaylist is set.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. setStatus stores status.name(), which
     * valueOf maps back to the constant. Because the value persists, it reflects the last status
     * written even after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, Context
                .MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS"))
                status = PlaylistStatus.valueOf(pref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is static, so every service instance and any caller share it. The load and expand
     * handlers overwrite it on the worker thread.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio546592_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio546592_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving. During an expansion,
        // both methods return true.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so that a CANCEL or onDestroy can reach the saving loader
            // as well.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(extraPrefix + "FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, then commit() writes the preference synchronously. A
     * readStatus call right after therefore sees the new value. The blocking write happens on the
     * worker thread in each call shown.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so it reports whatever error status the caller set
     * just before. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraPrefix + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(extraPrefix + "FILENAME", filename);
        if (playlistId != null)
            intent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each intent before it is queued, so cancellation can reach a
        // job the worker thread is busy with.
        boolean cancel = false;
        if (intent != null) {
            final String action = intent.getAction();
            cancel = (ACTION_CANCEL.equals(action));
        }
        if (cancel) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        // The CANCEL intent is still passed to super, which queues it for onHandleIntent, whose
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading unless saving, and cancel any expanding
        if (status != PlaylistStatus.SAVING) {
            // While status is SAVING the loader is left alone, so an in-progress save is not
            // flagged as cancelled. Only a pending or running loader is marked.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled regardless of status, provided it is pending or running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call {@link
     * #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}. This
     *               may be null if the service is being restarted after its process has gone away;
     *               see {@link android.app.Service#onStartCommand} for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, as on a restart, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so isLoading reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                final long maxAgeInMillisecs = intent.getLongExtra(extraPrefix
                        + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation wins over the result: even a playlist that was loaded is
                    // reported as CANCELLED_LOADING. By then loadPlaylist may already have set
                    // FRESH and notified AudioService.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast that the playlist has been loaded
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load,
                            // which is what later EXPAND and SAVE requests read.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(extraPrefix + "FILENAME", filename);
                            playlistLoadedIntent.putExtra(extraPrefix + "PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }

                    } else {
                        // Error loading the playlist
                        Intent playlistNotLoadedIntent = new Intent();
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH if createPlaylist returned null.
                        playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(extraPrefix + "STATUS", status
                                .name());
                        playlistNotLoadedIntent.putExtra(extraPrefix + "FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist held in currentPlaylist. Without one, the request ends as
                // ERROR_EXPANDING with no filename or id.
                Playlist playlist = currentPlaylist;

                Playlist expandedPlaylist = null;
                String expandedPlaylistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    expandedPlaylistId = playlist.id;

                    // Expand playlist
                    int filesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
                    // Missing resource-id extras default to 0. That is not a valid resource id, so
                    // getStringArray would throw NotFoundException, which nothing here catches.
                    int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(extraPrefix +
                            "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID",
                            0);

                    filename = intent.getStringExtra(extraPrefix + "FILENAME");
                    // A null filename passes the empty check because "".equals(null) is false.
                    // With the flag set, saveAfterExpanding becomes true, and savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra
                            (extraPrefix + "SAVE_AFTER_EXPANDING", false);

                    // Checked before any work starts, so a CANCEL that arrives early skips
                    // building the expander.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks or build is running.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                // The four arrays are passed together as parallel per-track data.
                                // build() produces a separate playlist, while the original stays
                                // in currentPlaylist until success.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Check for cancellation
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);

                } else if (expandedPlaylist != null) {
                    // Order on success: EXPANDED status, AudioService notification, replacement of
                    // currentPlaylist with the broadcast, then the optional save. The status then
                    // moves to SAVING and on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast that the playlist has been expanded
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(extraPrefix + "PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // Should we save the expanded playlist?
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    // Reached when getResources returned null or build() returned no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds. If it is null, savePlaylist ends with
                // ERROR_SAVING, and the SAVING status set here is overwritten.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand

            }
        }
    }
}
