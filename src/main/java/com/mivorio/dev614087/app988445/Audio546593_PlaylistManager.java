/*
 * A background IntentService that runs playlist jobs one at a time on its worker thread. It loads
 * a playlist file and checks its age, expands the shared current playlist with tracks from
 * string-array resources, and saves a playlist to a file. Each job records a PlaylistStatus both
 * in a field and in a private SharedPreferences file, so other components can poll it through the
 * static helpers, and reports its outcome as a local broadcast. The static currentPlaylist passes
 * data between jobs: a successful load or expand replaces it, and expand and save read it. Cancel
 * requests arrive through onStartCommand on the main thread and flag the running loader or
 * expander while onHandleIntent is busy.
 */
package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service will handle loading, expanding and saving of playlists
 */
public class Audio546593_PlaylistManager extends IntentService {

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public Audio546593_PlaylistManager() {
        super("Audio546593_PlaylistManager");
    }

    /**
     * Constants.
     */

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand, because a queued intent would only reach
     * onHandleIntent after the current job had finished.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is missing,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts so receivers can tell why
     * a job failed.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS";

    // Broadcast Actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.broadcast.ERROR";

    /**
     * Sent with loaded, expanded and error broadcasts to identify the playlist involved.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the SharedPreferences file holding the persisted status
    private static final String PREFS_NAME = "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager";

    /**
     * Static members
     */

    // Playlist shared with the rest of the app
    private static Playlist currentPlaylist;

    /**
     * Fields
     */

    // Current status of the playlist, also persisted using SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Class methods
     */

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null unless the file loads without error or cancellation and is not stale; only
        // that path builds a playlist.
        Playlist result = null;

        // Each call replaces the loader field, so a cancel request reaches the loader for the job
        // now running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // This local shadows the field and is set only by the exception, cancel and failure
            // paths. The STALE and FRESH paths call setStatus directly.
            PlaylistStatus status = null;

            try {

                // The time is taken before loading, so a file's age is measured from when the
                // request started.
                long timestamp = System.currentTimeMillis();

                loader.load(this, filename);

                // After loading is complete (and assuming no cancellations or errors), check the age of file

                if (!(loader.isCancelled() || loader.hasFailed())) {

                    long fileAgeMilliSecs = timestamp - loader.timestamp;
                    // For example, with maxAge 86,400,000 (one day) and a loader timestamp
                    // 90,000,000 ms old, the age exceeds the limit and the status becomes STALE. A
                    // negative age, meaning a file time in the future, is also stale. A maxAge of
                    // 0 never marks a file stale.
                    boolean staleFile = maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs);
                    if (staleFile) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // All green lights, finish the loading
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }

                } else {
                    // A cancelled loader also lands here; onHandleIntent then replaces
                    // ERROR_LOADING with CANCELLED_LOADING.
                    status = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException fileNotFound) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context even while
     * the service is not running, and returns UNKNOWN if nothing was ever written.
     * PlaylistStatus.valueOf throws IllegalArgumentException for a stored string that is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // This should be a valid status name
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast name above begins with this prefix, while the extra names do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app988445.Audio546593.PlaylistManager.";
    }

    /**
     * Lets other code replace the playlist that later expand and save jobs read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments yield ERROR_SAVING and an error broadcast without any write.
     * Otherwise the playlist is wrapped in a loader that writes it out.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING has to be set before the loader is assigned, so that onDestroy sees the status
        // and leaves the write to finish.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {

                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(localIntent);

            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is updated first, then commit writes synchronously, so getStatus in any context
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * Reports the status field as it is at call time, so every caller sets the failing status
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 disables the staleness check, so a readable file is always accepted.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546593_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These three helpers read the persisted status, so they need only a context and not a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, since every job sends its result through this
        // manager.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a file write already under way is not cut
        // short.
        if (status != PlaylistStatus.SAVING) {
            // Ask the loader to bail out, as long as we're not saving
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The state is set directly, and loadPlaylist reads it back through
                    // isCancelled once load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it reaches the job now
            // running. The cancel intent is still passed to super and later ignored by
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel from any source overrides whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {

                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when loading produced one.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                            // loadPlaylist.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted before the source is checked, so isExpanding is true
                // throughout.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;
                    // The four resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A pending cancel stops the job before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it mid-build. The id and title come from the constructor, and
                                // the other fields are copied from the source.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    String[] filesArray = resources.getStringArray(filesResourceId);
                                    String[] titlesArray = resources.getStringArray(titlesResourceId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
                                    expander.author = sourcePlaylist.author;
                                    expander.description = sourcePlaylist.description;
                                    expander.artwork = sourcePlaylist.artwork;
                                    playlist = expander.addTracks(
                                            filesArray,
                                            titlesArray,
                                            descriptionsArray,
                                            trackTypesArray
                                    ).build();

                                }
                            }
                        }
                    }

                    // Cancellation takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // The save runs within the same job, moving the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING if its arguments
                // are invalid.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
