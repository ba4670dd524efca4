/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts and a status enum. setStatus writes that status to
 * SharedPreferences, so other components can poll it with getStatus and the is* helpers. LOAD
 * reads a file through a PlaylistLoader and keeps the result only if it is young enough. EXPAND
 * builds a larger playlist from four string-array resources on top of the static current playlist,
 * and SAVE writes the current playlist to a file. CANCEL is handled in onStartCommand on the main
 * thread, which flags the active loader or expander; the worker checks those flags after loading
 * or expanding.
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

public class Audio546590_PlaylistManager extends IntentService {
	
	public static final String  ACTION_LOAD                               = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.action.LOAD";
	public static final String  ACTION_EXPAND                             = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.action.EXPAND";
	public static final String  ACTION_SAVE                               = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.action.SAVE";
	public static final String  ACTION_CANCEL                             = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.action.CANCEL";

	/**
	 * The extra keys use a prefix without Audio546590, so prefix() matches only the action and
	 * broadcast names.
	 */
	public static final String	EXTRA_MAX_AGE_MILLISECS                   = "com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILENAME                            = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_PLAYLIST_ID                         = "com.mivorio.dev614087.app988445.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_FILES_RES_ID                        = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID                       = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID                 = "com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID                  = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING                = "com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them. Each one
	 * carries CATEGORY_DEFAULT.
	 */
	public static final String  BROADCAST_PLAYLIST_LOADED                 = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String  BROADCAST_PLAYLIST_NOT_LOADED             = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String  BROADCAST_PLAYLIST_EXPANDED               = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String  BROADCAST_PLAYLIST_SAVED                  = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String  BROADCAST_ERROR                           = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because the worker thread creates these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled = false;

	// Volatile: read and changed from both the main thread and the worker thread.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate; every broadcast below goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives any single service instance and can be read by other code
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
    public Audio546590_PlaylistManager() {
        super("Audio546590_PlaylistManager");
    }

    public static String prefix() {
        return "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager.";
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Audio546590_PlaylistManager.ACTION_LOAD, null, ctx, Audio546590_PlaylistManager.class);
        intent.putExtra(Audio546590_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio546590_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. The failed
	 * and cancelled paths set ERROR_LOADING; the caller reports a cancel as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
  			PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
  			try {
				// The clock is read before load runs, so the age counts from the start of loading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A limit of 0 or less accepts any age. With a limit, a timestamp in the
					// future (negative age) counts as stale. Example: limit 86400000 and a file
					// 90000000 ms old gives STALE and null.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return pl;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
  			} catch (IOException e) {
				e.printStackTrace();
  			}
			// Reached only after an exception, because the normal path returns inside the try.
			setStatus(status);
		}

		return pl;
	}

    private void savePlaylist(Playlist playlist, String filename) {

    	// A null playlist, null filename or empty filename fails before the status ever becomes
    	// SAVING.
    	if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}

		setStatus(PlaylistStatus.SAVING);
  		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				// If save throws, status never reaches SAVED and no SAVED broadcast is sent.
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent bc = new Intent();
				bc.setAction(BROADCAST_PLAYLIST_SAVED);
				bc.addCategory(Intent.CATEGORY_DEFAULT);
				bc.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bc);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

    public static final String	EXTRA_STATUS                              = "com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS";

    public static final String PREFS = "com.mivorio.dev614087.app988445.Audio546590.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// The enum name is stored, and getStatus parses it back with valueOf. commit blocks until
    	// the write is done, so the stored status matches the field before any broadcast that
    	// follows.
    	SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) { 
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) { 
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted value, so they work from any component without a reference
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The broadcast carries the current status field, so every caller sets the failure status
	 * first and receivers can tell which failure it was.
	 */
	private void broadcastError(String filename, String id) {
		Intent bc = new Intent();
		bc.setAction(BROADCAST_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bc.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			bc.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(bc);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load and expand call this just before their success broadcast, so receivers that call
	 * getCurrentPlaylist get the new playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so the save can run to its end. Otherwise a
		// pending or running loader is marked CANCELLED. A running expander is cancelled in either
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist pl = null;
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio546590_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio546590_PlaylistManager.EXTRA_FILENAME);
				// Falls back to one day when the extra is absent. createLoadIntent always sends 0,
				// which means no limit.
				long maxAgeMillisecs = intent.getLongExtra(Audio546590_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				pl = loadPlaylist(filename, maxAgeMillisecs);

				// Any of the three cancel signals counts, including a CANCEL that arrived while
				// the file was being read. In that case the status left by loadPlaylist is
				// overwritten with CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (pl != null) {
						if (pl != null) {
							Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_LOADED);
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(pl);
							bc.putExtra(EXTRA_FILENAME, filename);
							bc.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bc);
						}
					}
					else {
						Intent bc = new Intent();
						bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// Here pl is null, so the status is STALE, NOT_FOUND or ERROR_LOADING. For
						// example, a one-day limit and a two-day-old file sends STALE.
						bc.putExtra(EXTRA_STATUS, status.name());
						bc.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bc);
					}
				} 
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				return;
			}
			else if (Audio546590_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so that changes to the static by other code do not affect this
				// run.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String id = current.id;
				boolean saveAfterExpanding = false;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test when the flag is true. savePlaylist then
				// rejects it with ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}

				// This catches a cancel that arrived before expansion began.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null) {
					Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the current id and title, so receivers see
						// the same id in the EXPANDED broadcast.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the id, title, artwork and
							// description of the current one.
							expander.artwork = current.artwork;
							expander.description = current.description;
							pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel made from the main thread while tracks were being added or
				// built. No playlist is published in that case.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				// On success, status becomes EXPANDED, AudioService is notified and the static
				// playlist is replaced before the broadcast goes out.
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (pl != null) {
						Intent bc = new Intent();
						bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(pl);
						bc.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(bc);
					}
					// The save sends its own SAVED or ERROR broadcast after the EXPANDED one.
					if (saveAfterExpanding) {
						savePlaylist(pl, filename);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			}
			else if (Audio546590_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only after its input checks pass. With no current
				// playlist or no filename, the status ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (Audio546590_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio546590_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so it can interrupt
				// work the worker is doing now instead of waiting its turn.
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
		// The super call queues every intent, CANCEL included; onHandleIntent takes no action for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
