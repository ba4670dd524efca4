/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status both in a volatile field and in private SharedPreferences, and
 * reports each outcome through local broadcasts. A LOAD or EXPAND result becomes the static
 * currentPlaylist. EXPAND builds on that playlist and SAVE writes it, so each needs a prior LOAD
 * or a setCurrentPlaylist call. Cancel requests are handled in onStartCommand on the main thread,
 * which marks the active loader or expander while onHandleIntent is still running it.
 */
package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app988445.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app988445.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio546588_PlaylistManager extends IntentService {
    /**
     * onHandleIntent and onStartCommand match these action strings with equals. Only LOAD has an
     * intent factory in this class.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.action.CANCEL";

    /**
     * Serves as the SharedPreferences file name and as the stem of every broadcast action, which
     * has the form PREFIX + ".broadcast.NAME".
     */
    private static final String PREFIX = "com.mivorio.dev614087.app988445." + "Audio546588." + "PlaylistManager";

    private static final String PREFS = PREFIX;
    /**
     * Preference key under which setStatus stores the status enum's name().
     */
    private static final String STATUS_PREF = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist, because that check runs
     * only when maxAgeMillisecs > 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a LOAD intent lacks the extra;
     * createLoadIntent always puts 0L, so its loads accept a file of any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Keeps track of whether this service was cancelled
    private volatile boolean cancelled = false;

    /**
     * Builds an explicit intent aimed at this service class, carrying the filename and a zero max
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel the loader and
     * expander while the worker thread is using them.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Static so it outlives each service instance. An IntentService stops once its queue empties,
     * so a later EXPAND or SAVE can run in a new instance that still sees what an earlier LOAD
     * stored.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate. Every broadcast path uses it, so those paths need onCreate to have run
     * first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio546588_PlaylistManager() {
        super("Audio546588_PlaylistManager");
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. Cancel
     * and failure set ERROR_LOADING; the caller reports a cancel as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        try {
            if (loader != null) {
                // The time is captured before load so that reading time is not counted in the age.
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
                // 90,000,000 > max, so the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - loader.timestamp;
                // A negative age, meaning a timestamp later than now, also counts as stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // Playlist stale
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Playlist not stale: parse it
                playlist = loader.createPlaylist(this);
                // FRESH is set only after createPlaylist returns. AudioService gets the playlist
                // before onHandleIntent stores it and broadcasts.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Calls contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE),
    // reads the status preference, and returns it.
    // Returns UNKNOWN if the preferences or the status are missing.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                // setStatus stores values with name(), so they round-trip through valueOf.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        // Adds a trailing dot, so a receiver can append "broadcast.PLAYLIST_LOADED" and match the
        // action sent here.
        return PREFIX + ".";
    }

    /**
     * Lets other code supply the base playlist for EXPAND or SAVE without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Example: an empty filename sets ERROR_SAVING, then broadcasts ERROR with
        // STATUS=ERROR_SAVING and FILENAME="". A null filename omits the FILENAME extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write, so onDestroy sees SAVING and leaves this loader alone.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader with one built from the playlist, so a CANCEL can reach it
        // during the save.
        loader = new PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Issue broadcast
            Intent broadcast = new Intent();
            // PLAYLIST_SAVED carries only the filename, not the playlist id.
            broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance, while the preference serves the static readers. commit
     * writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save to shared prefs
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers must call setStatus before
     * this. Filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(PREFIX + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (id != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the last status any instance persisted, not the live field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader keeps running. Otherwise a pending or running
        // loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            // Cancel the loader if it's reading or parsing the playlist
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a missing filename moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The expander flag can be set by an earlier EXPAND on this same instance.
                    // Once set, the cancelled flag stays true for this instance, so later queued
                    // loads report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Issue broadcast
                    if (playlist != null) {
                        Intent broadcast;
                        if (playlist != null) {
                            // Playlist loaded OK and is fresh
                            broadcast = new Intent();
                            // currentPlaylist is assigned before sendBroadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep reference to loaded playlist
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        // Playlist couldn't be loaded
                        Intent broadcast = new Intent();
                        // Unlike the generic ERROR broadcast, this one reports a load that ran but
                        // produced no playlist.
                        broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);

                        return;
                    }
                } else {
                    // No filename was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs an existing playlist. Without one the result is ERROR_EXPANDING
                // with neither id nor filename.
                Playlist basePlaylist = Audio546588_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    String id = basePlaylist.id;
                    // Each extra names a string-array resource, and the four arrays go to
                    // addTracks in this order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the "" test. With the flag set, savePlaylist then
                    // reports ERROR_SAVING after the expansion succeeds.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // Cancellation is checked once before building and again afterwards through
                    // expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the shared field so a CANCEL or onDestroy can cancel it
                            // during the build.
                            expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copy metadata from base playlist
                                // Metadata is copied onto the builder before build, so the
                                // expanded playlist keeps the base playlist's title, author,
                                // description and artwork.
                                expander.title = basePlaylist.title;
                                expander.author = basePlaylist.author;
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel reported by the expander wins over a playlist it may have built.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (playlist != null) {
                        // When saving follows, savePlaylist moves the status on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Playlist loaded OK
                            Intent broadcast = new Intent();
                            broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            // PLAYLIST_EXPANDED carries only the id, never a filename.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save the file if requested
                        if (saveAfterExpanding) savePlaylist(playlist, saveFilename);
                    } else {
                        // The build produced no playlist, for example because getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist changes this to ERROR_SAVING and
                // broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
