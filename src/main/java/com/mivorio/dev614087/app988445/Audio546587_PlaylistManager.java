/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the intent action, and reports each outcome as a local broadcast. Each step goes through
 * setStatus, which keeps the status both in a volatile field and in a private preferences file.
 * That lets the static readStatus helpers answer from other components without a service instance.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE work
 * on, so these need a successful LOAD or a setCurrentPlaylist call first. CANCEL is caught in
 * onStartCommand on the main thread and flags the running loader or expander through volatile
 * fields.
 */
package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546587_PlaylistManager
    extends IntentService
{

    /**
     * The name is passed to IntentService for its worker thread. The UNKNOWN status set here lives
     * only in the field and is not written to preferences until the first setStatus call.
     */
    public Audio546587_PlaylistManager()
    {
        super("Audio546587_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. It stores a max age of 0, which makes
     * loadPlaylist skip the age check, so the saved copy is accepted however old it is. The
     * one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.action.LOAD", null, context, Audio546587_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the playlist file through a fresh PlaylistLoader, kept in the loader field so that
     * onStartCommand and onDestroy can cancel it. It returns null on failure after recording the
     * reason in the status. On success the status is FRESH and AudioService is told before
     * onHandleIntent stores the playlist as current.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist;
        long currentTime;
        playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return null;
        try {
            // The time is taken before load, so the age is measured from when the request began
            // rather than after a slow read.
            currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel or loader error the status becomes ERROR_LOADING, and null is returned;
            // the caller reports a cancel as CANCELLED_LOADING.
            if(loader.isCancelled() || loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            } else if(maxAge > 0L) {
                // Example: with the one-day default of 86,400,000 ms and a saved timestamp
                // 90,000,000 ms before now, age exceeds maxAge and the status becomes STALE. Null
                // is returned, which onHandleIntent turns into a PLAYLIST_NOT_LOADED broadcast
                // carrying STALE.
                long age = currentTime - loader.timestamp;
                // a negative age means the saved copy comes from the future
                if(age < 0L || age > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Reads the status last stored by setStatus, falling back to UNKNOWN when none was ever
     * written. The three is-checks below all go through it, so they answer from any component, not
     * only from inside the running service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status;
        // This must be the same file name that setStatus writes.
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            status = PlaylistStatus.UNKNOWN;
        return status;
    }

    /**
     * Action strings are this prefix plus names such as action.LOAD. The extra keys use a
     * different prefix without Audio546587, so this value cannot build them.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE read; a later successful LOAD or EXPAND
     * overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the file name. A
     * null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
     * broadcast carrying the name as given.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences file together. commit writes synchronously, so the
     * stored value is in place before the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager", Context.MODE_PRIVATE);
        if(sp == null) return;
        SharedPreferences.Editor spe = sp.edit();
        if(spe != null) {
            spe.putString("STATUS", status.name());
            spe.commit();
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so setStatus must run before it. The
     * file name and playlist id extras are added only when non-null, which tells receivers which
     * job failed.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered with it in
        // this process get them. onCreate runs before any onHandleIntent, so the manager exists
        // when the first broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled unless a save is under way, so
        // destroying the service does not cut a save off through the loader. An expander is
        // cancelled whenever it is running or pending, whatever the status.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
        {
            return;
        }
        // IntentService calls this on its worker thread with one intent at a time, so a LOAD,
        // EXPAND and SAVE never run here together.
        String action = intent.getAction();
        if("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME");
            // maxAge is in milliseconds; 0 or less turns the age check off.
            long maxAge = intent.getLongExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Because && binds tighter than ||, this is true when the cancel flag is set, the
            // loader was cancelled, or an expander left from an earlier EXPAND was cancelled. A
            // playlist loaded just before a cancel is still reported as CANCELLED_LOADING and not
            // stored as current, though AudioService was already told of it.
            if(cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The STATUS extra is whatever loadPlaylist recorded: NOT_FOUND, STALE or
            // ERROR_LOADING.
            if(playlist == null) {
                Intent loadResultIntent = new Intent();
                loadResultIntent.setAction("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadResultIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS", status.name());
                loadResultIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(loadResultIntent);
            } else if(playlist != null) {
                Intent loadResultIntent = new Intent();
                loadResultIntent.setAction("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the current one only here, after the cancel check
                // has passed.
                currentPlaylist = playlist;
                loadResultIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", filename);
                loadResultIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadResultIntent);
            }
            return;
        }
        if("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Each of the four ids must name a string array resource; a missing extra leaves
                // 0, which getStringArray cannot resolve.
                int filesResId = intent.getIntExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME");
                // A null name passes this test, since "".equals(null) is false, and the later
                // savePlaylist call then ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel that arrived before expansion began stops here, before any resources
                // are read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander rebuilds the playlist under the same id and title and
                        // copies its description, author, artwork and category. It then adds
                        // tracks from the four parallel arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander may be cancelled from the main thread while addTracks or build
                // runs, so its flag is checked even when a playlist came back.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // This gets expandedPlaylist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null) {
                    Intent loadResultIntent = new Intent();
                    loadResultIntent.setAction("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here EXPAND and SAVE work on the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    loadResultIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(loadResultIntent);
                }
                // The save runs only after a successful expansion. It reuses savePlaylist, so it
                // sends its own SAVING, SAVED or ERROR_SAVING statuses and broadcasts.
                if(saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }
        if("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE writes whatever currentPlaylist holds now; with none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistToSave, filename);
        } else
        if("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the job the worker is running. It sets the flags the worker checks
     * and stops the service. The CANCEL intent is still passed to super and reaches the empty
     * branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev614087.app988445.Audio546587.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives any one service instance and is shared through setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only in onStartCommand and never cleared in this class, so once true it holds for the
     * rest of this instance's life. It is volatile because the worker thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * loader and expander are volatile because the main thread cancels them while the worker
     * thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status within this instance; readStatus gives the same value to other
     * components.
     */
    private volatile PlaylistStatus status;
}
