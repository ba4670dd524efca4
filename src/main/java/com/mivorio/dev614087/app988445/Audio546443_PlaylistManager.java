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
 * A service for loading, expanding and saving playlists.
 * 
 * Broadcasts an intent after each operation. 
 * In order to support long operations, this service makes sure that the 
 * loading is moved into background.
 */
public class Audio546443_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate. Every broadcast depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist intent extra. Expected value is a filename from which the
	 * playlist should be loaded or to which it should be saved.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app988445.PlaylistManager.extra"
	+ ".FILENAME";
	/**
	 * Used for sending the current status of the operation in the case of error. 
	 * The value is exactly the {@link PlaylistStatus#name()}
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev614087.app988445.PlaylistManager.extra"
	+ ".STATUS";
	/**
	 * Playlist load intent extra. Expected value is a long value representing
	 * the maximum acceptable age of the loaded playlist. If the loaded
	 * playlist has greater age,
	 * an error will be reported.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app988445.PlaylistManager"
	+ ".extra.MAX_AGE_MILLISECS";
	/**
	 * Id of the playlist the broadcast refers to.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app988445.PlaylistManager"
	+ ".extra.PLAYLIST_ID";
	/**
	 * Used to signal array backed resource id for the list of audio tracks.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager"
	+ ".extra.FILES_RES_ID";
	/**
	 * Used to signal array backed resource id for the track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager"
	+ ".extra.TITLES_RES_ID";
	/**
	 * Used to signal array backed resource id for the track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager"
	+ ".extra.DESCRIPTIONS_RES_ID";
	/**
	 * Used to signal array backed resource id for the track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager"
	+ ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Whether the expanded playlist should be saved to the given filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app988445.PlaylistManager"
	+ ".extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD = "com.mivorio.dev614087.app988445.Audio546443"
	+ ".PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev614087.app988445.Audio546443"
	+ ".PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev614087.app988445.Audio546443"
	+ ".PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev614087.app988445.Audio546443"
	+ ".PlaylistManager.action.CANCEL";
	/**
	 * Sent after a playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app988445"
	+ ".Audio546443.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Sent after a playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087."
	+ "app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Sent after a playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app988445"
	+ ".Audio546443.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent after a playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087."
	+ "app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent after an operation failed or was cancelled.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev614087"
	+ ".app988445.Audio546443.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it is shared by all service instances and by callers of setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent runs on the worker thread, while onStartCommand and
	 * onDestroy run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, it stays set for this instance, so later load and expand intents on the same
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio546443_PlaylistManager() {
		// Provide a tag for the worker thread
		super("Audio546443_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio546443_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check in loadPlaylist, so a playlist of any age is
		// accepted.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing filename is reported through BROADCAST_ERROR, not
				// BROADCAST_PLAYLIST_NOT_LOADED.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading and takes precedence, so a loaded playlist
				// is discarded.
				if (cancelled || playlistLoader!=null && playlistLoader.isCancelled()
						|| playlistExpander!=null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					// Loading was successful, yay!
					if (loadedPlaylist != null) {

						// If successful, broadcasts an intent after loading the 
						// playlist. In order to support long operations, this 
						// service makes sure that the loading is moved into 
						// background
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						// Always default to this category
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only after a successful load.
						currentPlaylist = loadedPlaylist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Loading of playlist was unsuccessful
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					// Always default to this category
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist!=null) {

					final String playlistId = playlist.id;
					// All four resource ids must be supplied. A missing extra yields 0, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterLoading = !"".equals(filename)	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if ( resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = 	playlist.description;
								playlistExpander.artwork = 	playlist.artwork;
								playlistExpander.author = 	playlist.author;

								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during expansion discards any result.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						// Expansion was successful, yay!

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// If successful, broadcasts an intent after expanding the 
							// playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							// Always default to this category
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast, so listeners receive
						// EXPANDED before SAVED or the save error.
						if (saveAfterLoading) {
							// Saved in the same thread
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Without a current playlist, the error is broadcast with neither a filename nor a
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				// A null playlist or an empty filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader!=null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load( this, filename);
				// When the loader is cancelled or failed without an exception, null is returned
				// with ERROR_LOADING; onHandleIntent reports a cancel as CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A timestamp in the future gives a negative age, which counts as stale.
					// Example: a maximum age of 86400000 and an age of 90000000 gives STALE.
					long milliSecAgo = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 
							&& (milliSecAgo < 0 || milliSecAgo > maxAgeMillis)) {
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
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the most likely current status of the manager's operation
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES, MODE_PRIVATE);

		if (settings != null ) {
			if (settings.contains("STATUS")){
				// The stored text must be a PlaylistStatus name, otherwise valueOf throws
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(settings.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.";

	/**
	 * This is the action prefix without its trailing dot, for example "…PlaylistManager." becomes
	 * "…PlaylistManager".
	 */
	private static final String PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Sets the current playlist for the case that loading or expanding a playlist
	 * was executed outside this service, so that it can be made available and used
	 * in other components of the application.  
	 * @param newPlaylist
	 */
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist  = newPlaylist;
	}

	private void savePlaylist(final Playlist playlist,
			String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader!=null) {
			try {
				playlistLoader.save( this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Success
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				// Always default to this category
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

	}

	/*
	 * Store the status in a shared preference
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The status is also persisted so that other components can read it with loadStatus.
		// commit() writes it before any following broadcast.
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		// Always default to this category
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name is always sent. The filename and playlist id are added only when
		// non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = loadStatus(context) == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus aStatus = loadStatus(context);
		boolean result = aStatus == PlaylistStatus.LOADING 
		|| aStatus == PlaylistStatus.EXPANDING;
		return result;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus aStatus = loadStatus(context);
		boolean result = aStatus == PlaylistStatus.SAVING 
		|| aStatus == PlaylistStatus.EXPANDING;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while saving, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here on the main thread, because onHandleIntent handles one
			// intent at a time and would only see it after the running operation.
			if (ACTION_CANCEL.equals(action)){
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
		// The cancel intent is still queued and later reaches the empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

}
