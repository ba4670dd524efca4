/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * shared in-memory playlist with tracks from string-array resources, and saving it to a file. Each
 * job records its progress as a PlaylistStatus, kept in a field and persisted to a private
 * SharedPreferences file, so static helpers such as isLoading can query it from any
 * ContextWrapper. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. Successful loads and expansions also replace the static current playlist and notify
 * AudioService. A CANCEL intent is caught in onStartCommand on arrival, flagging the running
 * loader or expander and stopping the service.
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

public class Audio546589_PlaylistManager extends IntentService
{
    // IntentService can perform, e.g. ACTION_LOAD, ACTION_SAVE
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Each action is the shared prefix plus a suffix. LOAD reads EXTRA_FILENAME and EXTRA_MAX_AGE.
     * EXPAND reads the four resource-id extras, the filename and the save flag. SAVE reads only
     * EXTRA_FILENAME.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Defaults
    static final long DEFAULT_WONT_LOAD_OLDER_THAN_MS = 86400000L; // 24 hours in milliseconds
    /**
     * Fallback when an EXPAND intent lacks EXTRA_SAVE_AFTER_EXPANDING, so expansion does not save
     * unless asked to.
     */
    static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    // Intent extra keys, so the receiver can validate the incoming intent
    static final String EXTRA_FILENAME = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; zero or a negative value skips the staleness check in loadPlaylist,
     * and createLoadIntent sends zero.
     */
    static final String EXTRA_MAX_AGE = "com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.PLAYLIST_ID"; // a String identifier for a Playlist instance
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds status.name() at the time of an error or not-loaded broadcast, so receivers learn why.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS";

    /**
     * Actions to sent to broadcast receivers to notify them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loadPlaylist returns null without a cancel; its EXTRA_STATUS is STALE, NOT_FOUND
     * or ERROR_LOADING.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";


    // The current playlist, held in memory so other components can share it.
    private static Playlist currentPlaylist = null;

    /**
     * Return a prefix string to be used in the Action fields of Intents.
     * @return  a String prefix
     */
    public static String getActionPrefix()
    {
        // Called from the static initialisers of the action and broadcast constants, so it must
        // not depend on instance state.
        return "com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.";
    }

    /**
     * Mirrors the last value given to writeStatus; volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; // set to true if the CANCEL action is received. Cancels LOADING and EXPANDING operations.
    /**
     * The current job's worker objects, kept in fields so the main thread can mark them cancelled
     * while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Created in onCreate; every broadcast goes through it and stays within the app process.
     */
    private LocalBroadcastManager broadcaster;

    // Constructor
    public Audio546589_PlaylistManager()
    {
        super("Audio546589_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with max age 0, so the age test in loadPlaylist is skipped (0
     * > 0 is false) and any timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546589_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    // Load a playlist from file. Do not attempt to load a 'stale' playlist
    private Playlist loadPlaylist(String filename, long wontLoadIfOlderThanMilliseconds)
    {
        // Returns a playlist only when the load succeeds and passes the age check. In every other
        // case it returns null after writing STALE, NOT_FOUND or ERROR_LOADING.
        Playlist pl = null;
        // UNKNOWN here means no deferred status; the branches that write their own status leave it
        // unchanged.
        PlaylistStatus writeThisStatus = PlaylistStatus.UNKNOWN;

        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // Captured before the file is read, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If open was cancelled or failed, ERROR_LOADING is written at the end; the
                // caller reports a cancel as CANCELLED_LOADING.
                if(!(loader.isCancelled() || loader.hasFailed()))
                {
                    // Example: with a limit of 86400000 (24 hours) and a timestamp 25 hours old,
                    // age is 90000000, which is over the limit, so the result is STALE; a
                    // timestamp in the future gives a negative age and is also treated as stale.
                    long age = now - loader.timestamp;

                    if(wontLoadIfOlderThanMilliseconds > 0)
                    {
                        if(age < 0 || age  > wontLoadIfOlderThanMilliseconds)
                        {   // it's too old, don't load it
                            writeStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    pl = loader.createPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the load here; the current playlist is set later, by
                    // sendPlaylistLoaded.
                    AudioService.onPlaylistLoaded(pl);
                }
                else
                    writeThisStatus = PlaylistStatus.ERROR_LOADING;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                writeThisStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                writeThisStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // Only the exception, cancel and failure paths set this. The success and stale paths
        // have already written their status.
        if(writeThisStatus != PlaylistStatus.UNKNOWN)
            writeStatus(writeThisStatus);

        return pl;
    }

    /**
     * Reads the value persisted by writeStatus from the same preferences file and key; returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;

        final String key = "STATUS";

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev614087.app988445.Audio546589.PlaylistManager", MODE_PRIVATE);

        if(sharedPreferences != null)
        {
            if(sharedPreferences.contains(key))
            {
                String s = sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                st = Enum.valueOf(PlaylistStatus.class, s);
            }
        }

        return st;
    }

    /**
     * Sets the field first, then persists it with commit(), which writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void writeStatus(PlaylistStatus st)
    {
        status = st;
        final String key = "STATUS";

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev614087.app988445.Audio546589.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if(editor != null)
            {
                editor.putString(key, st.name());

                editor.commit();
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException leads to ERROR_SAVING and an
     * error broadcast; success leads to SAVED and a SAVED broadcast with the filename.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if(pl != null && filename != null && !"".equals(filename))
        {
            writeStatus(PlaylistStatus.SAVING);

            // Stored in the shared field; while status is SAVING, onDestroy leaves this loader's
            // state alone.
            loader = new Playlist.PlaylistLoader(pl);

            if(loader == null)
                return;

            try
            {
                loader.save(this, filename);

                writeStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status field, so callers must write the status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Process-wide playlist shared with other components; replaced by sendPlaylistLoaded and
     * sendPlaylistExpanded, and read by EXPAND and SAVE.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus st = readStatus(context);

        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus st = readStatus(context);

        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
        // sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; a pending or running load is marked cancelled, and
        // a pending or running expansion is always cancelled.
        if(status != PlaylistStatus.SAVING) // don't cancel SAVING operations
        {
            if(loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    // Handles CANCEL as soon as it arrives, before queued intents reach onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start request, so CANCEL can flag the job the worker
        // thread is running instead of waiting behind it in the queue.
        if(intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(expander != null)
                    expander.cancel();

                // Causes this service to be destroyed. (calls onDestroy())
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    // Used for rx actions: LOAD, EXPAND, SAVE
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            Playlist pl = null;

            if(ACTION_LOAD.equals(action))
            {
                // Written before the filename is checked, so isLoading reports true for the whole
                // job.
                writeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24 hours are rejected; createLoadIntent's
                // zero disables the check.
                final long wontLoadIfOlderThanMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_WONT_LOAD_OLDER_THAN_MS);

                if(filename != null && !"".equals(filename))
                {
                    pl = loadPlaylist(filename, wontLoadIfOlderThanMilliseconds);
                    // Any cancel, whether the service flag or the loader's or expander's own
                    // state, overrides the result. For example, a load cancelled mid-read first
                    // writes ERROR_LOADING in loadPlaylist, and CANCELLED_LOADING then replaces it
                    // below.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(pl != null)
                        {
                            if(pl != null)
                            {
                                // Broadcast it to interested parties
                                sendPlaylistLoaded(filename, pl);
                            }
                        }
                        else
                        {
                            sendPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                writeStatus(PlaylistStatus.EXPANDING);

                Playlist original = getCurrentPlaylist();
                String originalId = null;

                if(original != null)
                {
                    originalId = original.id;

                    // Missing resource-id extras default to 0.
                    final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True when the save flag is set and the filename is not the empty string.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);

                    // Checked before any resources are read, so a CANCEL that arrives first skips
                    // all the expansion work.
                    if(cancelled)
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if(original != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Seeded with the original playlist's id and title; artwork is copied
                            // below, and the four arrays are passed to addTracks together.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(resFilesId);
                                String[] titles = res.getStringArray(resTitlesId);
                                String[] descriptions = res.getStringArray(resDescriptionsId);
                                String[] trackTypesStrings = res.getStringArray(resTrackTypesId);

                                expander.artwork = original.artwork;
                                pl = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
                            }
                        }
                    }

                    // A cancel detected after build takes precedence over a non-null result.
                    if(expander != null && expander.isCancelled()) // cancelled
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else if (pl != null)
                    {
                        // Success
                        writeStatus(PlaylistStatus.EXPANDED);

                        // Let the AudioService know the original playlist was expanded
                        AudioService.onPlaylistExpanded(pl);

                        // Inform any listeners
                        sendPlaylistExpanded(pl);

                        // Runs after the expanded broadcast has set the current playlist;
                        // savePlaylist then writes SAVING and SAVED or ERROR_SAVING, so EXPANDED
                        // is not the final status.
                        if(saveAfter)
                            savePlaylist(pl, filename);
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
                else
                {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE a Playlist to file
                writeStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when SAVE is handled, which may be null;
                // savePlaylist then reports ERROR_SAVING.
                Playlist toSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(toSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // CANCEL is handled in onStartCommand
            }
        }
    }

    // Stores the loaded playlist as the current one and broadcasts its id.
    private void sendPlaylistLoaded(String filename,Playlist pl)
    {
        if(pl != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getCurrentPlaylist get the playlist
            // just loaded.
            setCurrentPlaylist(pl);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    // Stores the expanded playlist as the current one and broadcasts its id.
    private void sendPlaylistExpanded(Playlist pl)
    {
        if(pl != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast for the same reason as in sendPlaylistLoaded; receivers get
            // only the id.
            setCurrentPlaylist(pl);
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status extra is whatever loadPlaylist last wrote, which tells receivers why nothing was
     * loaded.
     */
    private void sendPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
}
