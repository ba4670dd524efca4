/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers such as isLoading can
 * read progress from any context without the service instance. The last loaded or expanded
 * playlist sits in a static field that EXPAND and SAVE work on, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the in-flight loader or expander; onHandleIntent checks those flags once the
 * work returns.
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

public class Audio546444_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance and outlives the service; it changes only on a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy set its state from the main thread while the
	 * worker uses it; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. Nothing resets it, so one cancel affects the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by setStatus; the error and not-loaded broadcasts report
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String LOAD_ACTION = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.action.LOAD";
    public static final String SAVE_ACTION = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.action.SAVE";
    public static final String EXPAND_ACTION = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.action.EXPAND";
    public static final String CANCEL_ACTION = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.action.CANCEL";
	public static final String MAX_AGE_EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILENAME_EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS";

	/**
	 * How long a stored playlist is considered fresh when the load request
	 * doesn't give a maximum age
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * One preferences file shared by setStatus and the static getStatus, so both see the same
	 * stored status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the stored playlist is used
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio546444_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0l);
		return intent;
	}

	public Audio546444_PlaylistManager() {
		super("Audio546444_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only when the file loads without cancel or failure and passes the age
	 * check; otherwise returns null with the status saying why (STALE, ERROR_LOADING or
	 * NOT_FOUND). AudioService is told of the playlist here, before onHandleIntent stores it in
	 * currentPlaylist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request and time spent reading does not add to it.
				long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge =  now - playlistLoader.timestamp;	
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds the limit and the playlist is STALE. A negative age (timestamp after
					// now) is also stale; a max age of zero or less skips the check.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREFERENCE)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Matches the start of the action and broadcast names; the extra names lack the "Audio546444."
	 * part and do not share it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app988445.Audio546444.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file. Then notifies anyone who wants to know that the
	 * playlist was saved.
	 * 
	 * @param filename the name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent notificationIntent = new Intent();
				notificationIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notificationIntent.putExtra(FILENAME_EXTRA, filename);
			    broadcastManager.sendBroadcast(notificationIntent);
				// Returning here skips the error reporting below; an IOException falls through to
				// it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the stored status is updated before the
	 * next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra holds the current field value, so setStatus has to run first; every caller
	 * sets an error or cancel status just before.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
		    notificationIntent.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null) {
		    notificationIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
	    broadcastManager.sendBroadcast(notificationIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, so every broadcast sent from onHandleIntent has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress, which is left to
		// finish; the expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			// Persisted first so isLoading reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(FILENAME_EXTRA);
			// A missing max age means one day; createLoadIntent passes 0 instead.
			long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, ONE_DAY_MILLISECS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation overrides the result, so even a loaded playlist is discarded with
			// CANCELLED_LOADING. The expander flag from an earlier expand in this instance also
			// counts.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist == null) {
				Intent notificationIntent = new Intent();
				notificationIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notificationIntent.putExtra(STATUS_EXTRA, status.name());
				notificationIntent.putExtra(FILENAME_EXTRA, fileName);
			    broadcastManager.sendBroadcast(notificationIntent);
			} else {
				if (playlist != null) {
					Intent notificationIntent = new Intent();
					notificationIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success; a failed or cancelled load
					// keeps the previous playlist.
					currentPlaylist = playlist;
					notificationIntent.putExtra(FILENAME_EXTRA, fileName);
					notificationIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				    broadcastManager.sendBroadcast(notificationIntent);
				}
			}
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Taken once so the id stays available for error broadcasts even if currentPlaylist
			// changes.
			Playlist original = currentPlaylist;
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String originalId = original.id;
			// Each resource id defaults to 0 when the extra is absent.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String fileName = intent.getStringExtra(FILENAME_EXTRA);
			boolean saveAfter = false;
			// A null filename also passes this test, so saveAfter can be true and savePlaylist
			// then reports ERROR_SAVING.
			if (!"".equals(fileName)) {
				saveAfter = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			}
			// A cancel received before this point stops the expand before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if (original != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist keeps the original's id, title, description,
						// author, artwork and category; only the tracks come from the four string
						// arrays.
						playlistExpander.description = original.description;
						playlistExpander.author = original.author;
						playlistExpander.artwork = original.artwork;
						playlistExpander.category = original.category;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during the build wins over any result, the same way as for loading.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalId);
			} else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// Gets the expanded playlist, before currentPlaylist is replaced by it.
				AudioService.onPlaylistExpanded(playlist);
				Intent notificationIntent;
				if (playlist != null) {
					notificationIntent = new Intent();
					notificationIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					notificationIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				    broadcastManager.sendBroadcast(notificationIntent);
				}
				// The save runs after the EXPANDED broadcast, moving the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(playlist, fileName);
				}
			}
		} else if (SAVE_ACTION.equals(action)) {
			// With no current playlist, savePlaylist reports ERROR_SAVING and an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
		} else if (CANCEL_ACTION.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel
		// reaches the running loader or expander at once instead of waiting behind queued work.
		// The intent is still passed to super and queued, where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
