/*
 * Loads, expands and saves a playlist in an IntentService that works through queued intents one at
 * a time on a worker thread. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences, so other components can query progress through readStatus, isLoading,
 * isExpanding and isSaving. Outcomes are announced as local broadcasts whose extras carry the
 * filename, playlist id or status name. The current playlist lives in a static field, so an EXPAND
 * or SAVE intent works on whatever the last successful LOAD or EXPAND left there. CANCEL is acted
 * on in onStartCommand, before queuing, so it can interrupt work already running.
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

public class Audio546591_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD     = "com.mivorio.dev614087.app988445.Audio546591.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND   = "com.mivorio.dev614087.app988445.Audio546591.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE     = "com.mivorio.dev614087.app988445.Audio546591.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL   = "com.mivorio.dev614087.app988445.Audio546591.PlaylistManager.action.CANCEL";
	/**
	 * Built from getPrefix, so it ends with a dot. The preferences file name drops that dot,
	 * giving "com.mivorio.dev614087.app988445.Audio546591.PlaylistManager".
	 */
	private static final String PREFIX = getPrefix();
	private static final String PREF_STATUS = "STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Mirrors the last value passed to setStatus. broadcastError and onDestroy read it from
	 * outside the worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker. Nothing in this class
	 * clears it, so later intents handled by the same instance see it too.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every instance of the service. LOAD and EXPAND replace it on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	public Audio546591_PlaylistManager()
	{
		super("Audio546591_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(PREF_STATUS))
			{
				result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, which tests only maxAge >
	 * 0.
	 */
	static Intent buildLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio546591_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev614087.app988445.Audio546591.PlaylistManager.";
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus readStatus = readStatus(cw);

		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus readStatus = readStatus(cw);

		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader holds the playlist being written, so it is not
		// marked cancelled. The loader is cancelled by setting its state, and the expander through
		// cancel().
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default max age is one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				// A missing or empty filename skips loading and ends in ERROR_LOADING plus an
				// error broadcast.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel can show up as the flag or as the loader's or expander's own state.
					// Any of them sends the result to CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers calling
								// getLoadedPlaylist get this playlist.
								loadedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status holds the reason set by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(errorIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = loadedPlaylist;
				boolean success = false;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// An absent resource extra gives id 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the extra is set and the filename is not empty. A null
					// filename still passes, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					final Playlist expandedPlaylist;

					// Checked before any resources are read, so a cancel received earlier skips
					// the expansion.
					if (cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}

					// A cancel during addTracks or build wins even if build returned a playlist.
					// The expanded result is then dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					success = (expandedPlaylist != null);

					if (success)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; loadedPlaylist is replaced
						// only after this call.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Runs in the same worker pass, so the status moves from EXPANDED through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds. When it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// nothing, handled by onStartCommand()
			}
		}
	}

	/**
	 * Stores the new loader in the field so CANCEL and onDestroy can reach it.
	 * FileNotFoundException is caught before IOException because it is a subclass, which keeps
	 * NOT_FOUND apart from other read errors.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader was cancelled or failed, the result stays null and the status
				// becomes ERROR_LOADING; onHandleIntent reports a cancel as CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAge 86,400,000, a timestamp 90,000,000 ms before now gives
					// an age over the limit, so the playlist is STALE. A timestamp later than now
					// gives a negative age, which is also stale.
					long age = now - loader.timestamp;
					if (maxAge > 0)
					{
						if (age < 0 || age > maxAge)
						{
							// stale playlists are reported through the status only
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					result = loader.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent sends its loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	/**
	 * Replaces the loader field with one that wraps the playlist, which onDestroy leaves running
	 * while the status is SAVING. When the filename is null, the error broadcast carries no
	 * filename extra.
	 */
	private void savePlaylist(final Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is updated by the time this returns and
	 * readStatus can see it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(PREF_STATUS, newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current status field, so callers set the status first. The
	 * filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
