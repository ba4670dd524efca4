/*
 * Shows one fixed audio playlist in a RecyclerView, plays it through a bound AudioService and
 * tracks per-track download state through a bound AudioCacheService. The playlist is either built
 * directly from four resource arrays or, when expandable, loaded, expanded and saved by
 * Audio546589_PlaylistManager, which hands results back through its static current playlist and
 * local broadcasts. onStart binds both services and registers three local receivers, and onStop
 * saves, cancels the cache sync task, unbinds and unregisters, so any code that reads audioService
 * or cacheService must cope with null until a connection arrives. Player changes flow back through
 * AudioServiceReceiver broadcasts and the self-reposting progressRunnable into the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes live in a named preferences file
 * and are copied into both the activity's playlist and the service's playlist.
 */
package com.mivorio.dev614087.app988445;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the item-click and context-menu
 * listener that AudioListAdapter calls back with row positions.
 */
public class Audio546589 extends MivorioActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * theme.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	/**
	 * The six trackInfo strings feed the track info dialog (id 2); showTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState/onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when a refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu replays startRefreshAnim once refreshItem is known, and the flag
	 * survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean cacheBound;
	/**
	 * True when the resource arrays describe a playlist that must go through the playlist manager;
	 * it gates loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once the service is known; onCreate sets it false, and both
	 * refreshList and the audio connection clear it after use.
	 */
	private boolean autoPlayFirst;
	private MenuItem refreshItem;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	private AudioCacheService cacheService;
	/**
	 * Item whose info lookup the progress dialog (id 3) is running for; it is saved in the bundle
	 * so a recreated activity can tell a lookup was interrupted, and cleared when the lookup ends
	 * or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * At most one sync runs: syncCache starts a task only while this is null, and only onStop
	 * cancels and clears it.
	 */
	private PlaylistCacheTask playlistCacheTask;

	/**
	 * Handles the playlist manager's results; it is registered in onStart and unregistered in
	 * onStop, so broadcasts are only seen while the activity is started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch compares the action against the literal strings also used in the
			// IntentFilter built in onStart.
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				Playlist currentPlaylist;
				// Expands to: service bound and (service has no playlist or its playlist is the
				// same as the one this activity held before the swap below), so a service busy
				// with another playlist keeps it.
				boolean restartPlayer = !(Audio546589.this.audioService == null || (Audio546589.this.audioService
						.getPlaylist() != null && !Audio546589.this.audioService
						.getPlaylist().isSamePlaylist(Audio546589.this.playlist)));
				// Read before the swap so the loaded playlist takes on the modes stored in
				// preferences rather than whatever it carried.
				Playlist.RepeatMode rm = Audio546589.this.getRepeatMode();
				Playlist.ShuffleMode sm = Audio546589.this.getShuffleMode();
				currentPlaylist = Audio546589_PlaylistManager
						.getCurrentPlaylist();
				// A null manager playlist leaves the current list, service and indicators
				// untouched.
				if (currentPlaylist != null) {
					Audio546589.this.playlist = currentPlaylist;
					Audio546589.this.playlist.repeatMode = rm;
					Audio546589.this.playlist.shuffleMode = sm;
					// mergeInto runs before refreshList so the service already holds the new
					// object, with its current index carried over, when the list and autoplay
					// logic read it.
					mergeInto(Audio546589.this.playlist);
					Audio546589.this.refreshList();
					Audio546589.this
							.updateShuffleIndicator(Audio546589.this
									.getShuffleMode());
					Audio546589.this
							.updateRepeatIndicator(Audio546589.this.getRepeatMode());
					// Writes the merged playlist back through the manager, which also makes it the
					// manager's current playlist.
					Audio546589.this.requestSavePlaylist();
					// The service is pointed at the new object again and restarted from position 0
					// even though mergeInto may have already handed it over.
					if (restartPlayer) {
						Audio546589.this.audioService
								.setPlaylist(Audio546589.this.playlist);
						Audio546589.this.audioService.startPosition = 0;
					}
					Audio546589.this.updateControls();
					// A paused track of this playlist makes the current-time label blink, matching
					// what the Paused broadcast does.
					if (Audio546589.this.audioService != null) {
						if (Audio546589.this.isPlayingThisPlaylist()
								&& Audio546589.this.audioService
										.getPlayerState() == AudioService.PlayerState.Paused) {
							if (Audio546589.this.blinkTimer != null) {
								Audio546589.this.blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays; the
				// result comes back as PLAYLIST_EXPANDED.
				Audio546589.this.expandPlaylist();
			} else if ("com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same swap as PLAYLIST_LOADED, except no save is requested (expandPlaylist
				// already asks the manager to save after expanding) and updateControls is not
				// called here.
				Playlist currentPlaylist;
				boolean restartPlayer = !(Audio546589.this.audioService == null || (Audio546589.this.audioService
						.getPlaylist() != null && !Audio546589.this.audioService
						.getPlaylist().isSamePlaylist(Audio546589.this.playlist)));
				Playlist.RepeatMode rm = Audio546589.this.getRepeatMode();
				Playlist.ShuffleMode sm = Audio546589.this.getShuffleMode();
				currentPlaylist = Audio546589_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio546589.this.playlist = currentPlaylist;
					Audio546589.this.playlist.repeatMode = rm;
					Audio546589.this.playlist.shuffleMode = sm;
					mergeInto(Audio546589.this.playlist);
					Audio546589.this
							.refreshList();
					Audio546589.this
							.updateShuffleIndicator(Audio546589.this
									.getShuffleMode());
					Audio546589.this
							.updateRepeatIndicator(Audio546589.this.getRepeatMode());
					if (restartPlayer) {
						Audio546589.this.audioService
								.setPlaylist(Audio546589.this.playlist);
						Audio546589.this.audioService.startPosition = 0;
					}
				}
				// The refresh animation started by expandPlaylist stops here whether or not a
				// playlist came back.
				Audio546589.this.stopRefreshAnim();
			} else if ("com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// A missing status extra is ignored; a status name that PlaylistStatus does not
				// define makes valueOf throw IllegalArgumentException.
				String errorStatus = intent
						.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// Only a failed expansion stops the animation, because only expandPlaylist
					// starts it; load and save errors leave the screen as it is.
					case ERROR_EXPANDING:
						Audio546589.this.stopRefreshAnim();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * URL of the last live stream whose metadata lookup came back empty; isNewHtml compares
	 * against it so the same stream is not queried again. It is volatile because the lookup
	 * callback may set it off the main thread.
	 */
	volatile String lastHtml;
	/**
	 * The running metadata lookup, cancelled in onDestroy and when the progress dialog is
	 * cancelled, and cleared by showTrackInfo.
	 */
	MetadataTask metadataTask;
	/**
	 * True while the info dialog should be on screen; saved across recreation and used by onCreate
	 * to pick a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Also records the text in statusText, which other methods compare with the no_track string
	 * and which is saved in the bundle.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		// The view is looked up lazily because playTrack and onStop reset titleView to null,
		// forcing a fresh lookup here.
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(trackTitle);
		}
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnim() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a pending start from before the menu existed is
	 * dropped.
	 */
	private void stopRefreshAnim() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.mivorio.dev614087.app988445.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Each receiver field is non-null only while registered; onStart creates and registers them
	 * and onStop unregisters and nulls them.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission request is pending,
	 * otherwise -1; it always changes together with pendingIndex.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Stays -1 until onCreate fills it from AppNames.getNameId; it is later passed to
	 * AppNames.getName for the fallback share text.
	 */
	int appColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * From API 23 (M) writing system settings needs the separate grant that
	 * Settings.System.canWrite reports; older versions need no such grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private int pendingIndex = -1;

	/**
	 * Counts as having phone service when no TelephonyManager is returned or the phone type is
	 * anything but PHONE_TYPE_NONE, so only a device that reports PHONE_TYPE_NONE loses the
	 * ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		return telephony == null
				|| (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts as STREAM and is reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
		// ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private String statusText;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * One toast is reused by showToast so quick repeated taps replace its text instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyColors in onCreate and again when onToolbarSwatchReady
	 * supplies a text colour.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Track index from the launch extra "AutoPlayTrack", -1 for none; refreshList or the audio
	 * connection plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Shows the pause button while this playlist is playing, otherwise the
	 * play button.
	 * 
	 * @param playing
	 *            True if the audio service is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The local enabled hides the static field of the same name; pause shows only when the
		// service is playing and holds this playlist, so playback of another playlist shows the
		// play button here.
		boolean enabled = playing && this.isPlayingThisPlaylist();
		// Buttons are looked up lazily because the controls come from a ViewStub inflated in
		// onCreate.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (enabled) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (enabled) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the blink timer and forces the current-time label visible, so it never stays hidden
	 * after leaving the Paused state.
	 */
	private void startBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the start of a track: progress 0 and "0:00".
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Makes the given track current and asks the audio service to play it.
	 * 
	 * @param trackIndex
	 *            The index to pass to the audio service.
	 */
	private void playTrack(int trackIndex) {
		// The playlist cursor moves even when the adapter has no item at that index or no service
		// is bound, in which case nothing is sent to the service.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		// Assumes recyclerView was set in onCreate; the adapter exists only after refreshList has
		// run.
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			AudioListAdapter alAdapter = (AudioListAdapter) adapter;
			item = (AudioItem) alAdapter.getItem(trackIndex);
		}
		if (item != null) {
			// The service gets this playlist and starts from position 0 with auto-resume off, so
			// the chosen track plays from its beginning.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				// An explicit intent to the service's own class carrying its play action and
				// TRACK_INDEX; startService keeps the service running beyond the binding.
				Intent serviceIntent = new Intent(
						this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX",
						trackIndex);
				this.startService(serviceIntent);
				// Forces setTrackTitle to look the view up again.
				this.titleView = null;
				// When not yet bound, binding uses the same intent and returns early;
				// onServiceConnected then calls updateControls, so it is not called here.
				if (!this.serviceBound) {
					this.serviceBinding = true;
					this.bindService(serviceIntent, this.audioConnection,
							Context.BIND_AUTO_CREATE);
					return;
				}
				this.updateControls();
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * Implements {@link View.OnClickListener}.
	 */
	@Override
	public void onClick(View view) {
		// Only play and pause need a bound service for the click to do anything; prev and next
		// fall back to moving the local cursor when the service holds another playlist.
		if (view != null) {
			int id = view.getId();
			// Plays the playlist's current index, or 0 when there is no playlist, with PLAYER_TYPE
			// 0.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent serviceIntent = new Intent(
							this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					// The TRACK_INDEX extra is computed after setPlaylist, but both read the same
					// playlist object so the index is unchanged.
					serviceIntent
							.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX",
									this.playlist != null ? this.playlist
											.getCurrentIndex() : 0);
					serviceIntent.putExtra(
							"com.mivorio.dev614087.app988445.extra.PLAYER_TYPE",
							0);
					this.startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent serviceIntent = new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent serviceIntent = new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it moves the track itself; otherwise only
				// the local cursor moves and the list is redrawn to show it, without starting
				// playback.
				if (this.isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(
							this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					this.startService(serviceIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(
							this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					this.startService(serviceIntent);
				} else {
					if (this.playlist != null) {
						// MANUAL is passed as the advance reason; the same path serves next when
						// nothing from this playlist is in the service.
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL toggles to SEQUENTIAL, so only SEQUENTIAL
				// switches shuffling on.
				Playlist.ShuffleMode currentMode = this.getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffle(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffle(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = this.getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (currentMode) {
				case OFF:
					setRepeat(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeat(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeat(Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Every entry uses the row position as its item id and an action number as its group id;
	 * onContextItemSelected decodes the pair, so the two methods must agree on the numbers.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// An invalid position produces an empty menu, which the framework does not show.
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = this.playlist.getItem(position);
		if (audioItem != null) {
			// Track info (group 6) is offered only when the row has an item.
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, checked by hasPhoneService; notification and
		// alarm depend only on their flags.
		if (ringtoneEnabled) {
			if (this.hasPhoneService()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Groups 11-19 are for cacheable tracks that are not live streams. The download state is
		// read from the cache service while it is bound.
		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
			// CacheItem.empty() stands in for the cache entry while the cache service is unbound,
			// so the state checks below still have an object to read.
			CacheItem cacheItem = this.cacheService != null ? this.cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
			if (this.cacheService != null && this.cacheService.isCached(audioItem.uri)) {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			// Resume, pause and stop are for the service's current track only.
			if (this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position)) {
				if (this.audioService.isPaused()) {
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
				}
				if (this.audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (this.audioService.isPlaying() || this.audioService.isPaused()) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
			}
			// Start over is offered for every cacheable, non-live track, whether or not it is
			// current.
			menu.add(18, position, 0, R.string.audio_context_menu_start_over);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateContextMenu.
		int position = item.getItemId();
		// -1 is not a row position, so the item belongs to some other menu and goes to the
		// superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		AudioItem selectedItem;
		// onCreateContextMenu here adds groups 1, 2, 3, 4, 6 and 11-19. Cases that do not return
		// true fall out to the shared "return true" at the end, except default.
		switch (group) {
		// Writing a tone needs two grants: if system settings cannot be written,
		// requestWriteSettings asks for that first and onActivityResult then continues with
		// requestPermissionAndSet for the storage permission.
		case 1:
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					this.requestPermissionAndSet(1, position);
				} else {
					this.requestWriteSettings(1, position);
				}
				return true;
			}
			break;
		case 2:
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.requestPermissionAndSet(2, position);
				} else {
					this.requestWriteSettings(2, position);
				}
				return true;
			}
			break;
		case 3:
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.requestPermissionAndSet(3, position);
				} else {
					this.requestWriteSettings(3, position);
				}
				return true;
			}
			break;
		case 4:
			if (this.shareEnabled) {
				// Share builds a plain-text ACTION_SEND with describeItem's text; errors show a
				// toast and still fall through to the shared return true.
				Intent shareIntent = null;
				String errorMessage = null;
				if (this.playlist != null) {
					AudioItem shareItem = this.playlist.getItem(position);
					if (shareItem != null) {
						String shareMessage = this.describeItem(shareItem);
						// describeItem returns an empty string only when the item has neither
						// title nor URI, and then the app name is shared instead.
						if (shareMessage.length() == 0) {
							shareMessage = getString(
									R.string.listening_to,
									AppNames.getName(this, this.appColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						errorMessage = this
								.getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					errorMessage = this.getString(R.string.error_no_playlist);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		// Stores the item and shows progress dialog 3; onPrepareDialog starts the metadata lookup
		// for pendingItem when that dialog is shown.
		case 6:
			if (this.playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					this.pendingItem = selectedItem;
					showDialog(3);
				}
			}
			break;
		// Download and play: the play request is wrapped in a PendingIntent that the cache service
		// is handed to start playback later; local and live items do nothing and fall through to
		// return true.
		case 11:
			if (this.playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator because
						// with flag 0 a matching existing PendingIntent would be reused with its
						// old extras.
						int notifyRequestCode = IdGenerator.next();
						Playlist queuePlaylist = this.playlist;
						String queueTitle = selectedItem.title;
						Intent queuePlayIntent = new Intent(
								"com.mivorio.dev614087.app988445.audio.action.PLAY", null, this,
								AudioService.class);
						queuePlayIntent
								.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX",
										position);
						queuePlayIntent.putExtra(
								"com.mivorio.dev614087.app988445.extra.PLAYER_TYPE",
								0);
						// The playlist id and the manager's action prefix travel with the play
						// request, since the service may start it when this activity is gone.
						if (queuePlaylist != null) {
							queuePlayIntent.putExtra(
									"com.mivorio.dev614087.app988445.extra.PLAYLIST_ID",
									queuePlaylist.id);
						}
						queuePlayIntent.putExtra(
								"com.mivorio.dev614087.app988445.extra.PLAYLIST_MANAGER_PREFIX",
								Audio546589_PlaylistManager.getActionPrefix());
						if (queueTitle != null && !queueTitle.isEmpty()) {
							queuePlayIntent.putExtra(
									"com.mivorio.dev614087.app988445.extra.TITLE", queueTitle);
						}

						// A load intent for the same JSON file the activity saves to is wrapped as
						// a PendingIntent inside the play request.
						Intent notifyIntent = Audio546589_PlaylistManager
								.createLoadIntent(this,
										"Audio546589_playlist.json");
						queuePlayIntent
								.putExtra(
										"com.mivorio.dev614087.app988445.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												IdGenerator.next(), notifyIntent, 0));

						// The play request targets AudioService with the PLAY action and carries
						// TRACK_INDEX and PLAYER_TYPE 0.
						PendingIntent notifyPendingIntent = PendingIntent
								.getService(this, notifyRequestCode, queuePlayIntent, 0);
						if (notifyPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY true and the
							// PendingIntent as AUTOPLAY_INTENT.
							if (this.cacheService != null) {
								this.cacheService.enqueueDownload(selectedItem.uri,
										false, true, notifyPendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev614087.app988445.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent
										.putExtra(
												"com.mivorio.dev614087.app988445.extra.AUTOPLAY",
												true);
								downloadIntent.putExtra(
										"com.mivorio.dev614087.app988445.extra.AUTOPLAY_INTENT",
										notifyPendingIntent);
								this.startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
						// Returns true whether the download was queued or the error toast was
						// shown.
						return true;
					}
				}
			}
			break;
		// Cancel needs a bound cache service; unbound, the case breaks out and still reports the
		// item as handled.
		case 13:
			if (this.playlist == null || this.cacheService == null) {
				break;
			}
			selectedItem = this.playlist.getItem(position);
			if (selectedItem != null) {
				this.cacheService.cancelDownload(selectedItem.uri);
				return true;
			}
			break;
		// Download only: same remote, non-live check as group 11, with AUTOPLAY false when the
		// cache service must be started by intent.
		case 12:
			if (this.playlist == null) {
				break;
			}
			selectedItem = this.playlist.getItem(position);
			if (selectedItem != null) {
				if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
					if (this.cacheService != null) {
						this.cacheService.download(selectedItem.uri);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev614087.app988445.extra.FROM_URI",
								selectedItem.uri);
						downloadIntent.putExtra(
								"com.mivorio.dev614087.app988445.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					return true;
				}
			}
			break;
		// Pause is sent only when the service holds this playlist and the row is its current
		// track, so a stale menu cannot pause another track.
		case 16:
			if (this.audioService != null && this.playlist != null) {
				Playlist serviceList = this.audioService.getPlaylist();
				boolean sameList = this.playlist.isSamePlaylist(serviceList);
				// sameIndex already includes sameList, so the combined test in the next line is
				// equivalent to sameIndex alone.
				boolean sameIndex = sameList && this.playlist.isCurrentIndex(position);
				if (sameList && sameIndex) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(serviceIntent);
					return true;
				}
			}
			break;
		case 17:
			if (this.audioService != null && this.playlist != null) {
				Playlist serviceList = this.audioService.getPlaylist();
				boolean sameList = this.playlist.isSamePlaylist(serviceList);
				boolean sameIndex = sameList && this.playlist.isCurrentIndex(position);
				if (sameList && sameIndex) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(serviceIntent);
					return true;
				}
			}
			break;
		// Start over: on the service's current track it seeks to 0 and clears the stored cache
		// progress; on any other row it clears only the stored progress, which needs the cache
		// service.
		case 18:
			if (this.audioService != null && this.playlist != null) {
				Playlist serviceList = this.audioService.getPlaylist();
				boolean sameList = this.playlist.isSamePlaylist(serviceList);
				boolean sameIndex = sameList && this.playlist.isCurrentIndex(position);
				boolean changed = false;
				// Auto-resume is switched off before seekTo(0) so the service does not go back to
				// a remembered position.
				if (sameList && sameIndex) {
					changed = true;
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist
								.getUri(position), 0);
					}
				} else {
					if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist
								.getUri(position), 0);
						changed = true;
					}
				}
				// The list is redrawn so the reset progress shows; true is returned from here or
				// from the shared return true at the end.
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Delete download: a bound cache service deletes directly, otherwise a DELETE intent
		// carries the URI to the cache service.
		case 19:
			if (this.playlist == null) {
				break;
			}
			selectedItem = this.playlist.getItem(position);
			if (selectedItem != null) {
				if (this.cacheService != null) {
					this.cacheService.deleteCached(selectedItem.uri);
				} else {
					Intent deleteIntent = new Intent(
							"com.mivorio.dev614087.app988445.AudioCache.action.DELETE", null,
							this.getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI",
							selectedItem.uri);
					startService(deleteIntent);
				}
				return true;
			}
			break;
		// Play (from the downloaded file) and resume both go through playTrack, which sends the
		// play action with this row's index.
		case 14:
		case 15:
			this.playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the share text. Title "Song", album "Best", artist empty and year "2001" give "Song
	 * (Best, 2001)", and a shareable item appends " " and its URL. With no title the URL alone is
	 * used. A non-empty result is passed through the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		// Parts are used only when non-null and non-empty; the parenthesised part appears only
		// when album, artist or year is present.
		String shareMessage = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Artist "Ann", year "1999" and no album give "Song (Ann, 1999)"; year alone gives
				// "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
					shareMessage = title + " (";
					if (hasAlbum) {
						shareMessage += album;
						if (hasArtist) {
							shareMessage += ", " + artist;
						}
						if (hasYear) {
							shareMessage += ", " + year;
						}
					} else {
						if (hasArtist) {
							shareMessage += artist;
							if (hasYear) {
								shareMessage += ", " + year;
							}
						} else {
							if (hasYear) {
								shareMessage += year;
							}
						}
					}
					// title is reused to hold the full description so the remote-URL step below
					// works on either form.
					title = shareMessage + ")";
				}
				// Remote items get " " plus their URI appended, so the shared text can be opened
				// by whoever receives it.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				shareMessage = title;
			} else {
				// Without a title the URI alone is the description; with neither, the result stays
				// empty.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					shareMessage = audioItem.uri;
				}
			}
		}
		// The empty result is returned unwrapped so callers can substitute their own fallback
		// text.
		return shareMessage.length() == 0 ? "" : getString(R.string.listening_to, shareMessage);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through the receiver; maxAge
	 * is given in milliseconds.
	 */
	private void loadSavedPlaylist(long maxAge) {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.action.LOAD", null,
				this, Audio546589_PlaylistManager.class);
		// The same file name is used by expandPlaylist, requestSavePlaylist and the
		// download-and-play load intent.
		serviceIntent.putExtra(
				"com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME",
				"Audio546589_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(serviceIntent);
	}

	/**
	 * The pending code and index are stored first so the rationale dialog and
	 * onRequestPermissionsResult can finish the job after the activity is called back.
	 */
	private void requestPermissionAndSet(final int requestCode, final int index) {
		this.pendingRequestCode = requestCode;
		this.pendingIndex = index;
		// Only WRITE_EXTERNAL_STORAGE is checked here; the system-settings grant was handled
		// before this is called.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = this
						.getString(R.string.file_save_permission_request);
				// OK requests the permission with pendingRequestCode as request code, so
				// onRequestPermissionsResult gets 1, 2 or 3; any other button clears the pending
				// request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio546589.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									Audio546589.this.pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio546589.this.pendingRequestCode = -1;
							Audio546589.this.pendingIndex = -1;
							break;
						}
					}
				};
				// Dismissing the rationale dialog without a button also clears the pending
				// request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Audio546589.this.pendingRequestCode = -1;
						Audio546589.this.pendingIndex = -1;
					}
				};
				this.showMessageDialog(message, listener, cancelListener);
			} else {
				// No rationale needed: the permission is requested straight away with the same
				// request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// With the permission already held, codes 1, 2 and 3 map to ringtone, notification and
			// alarm and are applied at once; the pending request is then cleared.
			switch (requestCode) {
			case 1:
				applyTone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				applyTone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				applyTone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showMessageDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sends SetRingtoneService the item, the playlist folder and the tone type; each failed
	 * precondition shows a toast and stops.
	 */
	private void applyTone(int position, int type) {
		String state = Environment.getExternalStorageState();
		// check it's available
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				// Live streams cannot be set as tones; the toast names the tone kind from
				// getToneName.
				if (item.type.isLiveStream()) {
					String typeName = this.getToneName(type);
					Toast.makeText(
							this,
							this.getString(
									R.string.unable_to_set_live_stream,
									typeName), Toast.LENGTH_LONG).show();
					return;
				}
				// Ringtones need telephony; notification and alarm sounds do not.
				if ((!this.hasPhoneService()) && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The playlist is non-null here because the null case returned earlier.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_FOLDER",
						this.playlist.folder);
				intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			String typeName = this.getToneName(type);
			String message = this.getString(
					R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getToneName(int type) {
		int messageId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(messageId);
	}

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio546589_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static themeChecker with the "material" theme name.
		return themeChecker.checkTheme(this, "material");
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays; the reply comes back
	 * as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(), Audio546589_PlaylistManager.class);
		// The expander is built without tracks but with the title, id and current modes, and
		// becomes the manager's current playlist before the service starts.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.title = "Audio546589/playlist_988445_614087_546589";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio546589_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager receives resource ids, not the arrays, and reads the files, titles,
		// descriptions and types itself.
		serviceIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID",com.mivorio.dev614087.app988445.R.array.Audio546589_track_files);
		serviceIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID",com.mivorio.dev614087.app988445.R.array.Audio546589_track_titles);
		serviceIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID",com.mivorio.dev614087.app988445.R.array.Audio546589_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID",com.mivorio.dev614087.app988445.R.array.Audio546589_track_types);
		serviceIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546589_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON file that
		// loadSavedPlaylist reads.
		serviceIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// The animation runs until the expanded or error broadcast arrives, or until onStop.
		this.startRefreshAnim();
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; it is started when
	 * this playlist pauses and stopped by startBlink and onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (Audio546589.this.currentTimeView != null) {
				Audio546589.this.currentTimeView
						.setVisibility(Audio546589.this.blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				Audio546589.this.blinkVisible = !Audio546589.this.blinkVisible;
			}
		}
	});

	/**
	 * Runs on the main thread through seekBar.postDelayed and reposts itself every 1000 ms only
	 * while the service reports playing, so the loop ends on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows "0:00"; setProgress(-1) is clamped by the progress
					// bar to its minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter
								.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created with the main looper when the activity is constructed; metadata callbacks post
	 * dialog and toast work through it so that work runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Creates the adapter on first call and swaps the playlist on later calls, starts the cache
	 * sync, restores the list scroll and then applies any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter gets the activity as context, click listener and context-menu listener, with
		// the row layout for this screen.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this,
					this, this.playlist, R.layout.audio_list_row_audio546589);
			recyclerView.setAdapter(adapter);
		} else {
			RecyclerView.Adapter adapter = recyclerView
					.getAdapter();
			if (adapter != null) {
				AudioListAdapter alAdapter = (AudioListAdapter) adapter;
				alAdapter.setPlaylist(this.playlist);
			}
		}
		// Needs both the playlist and the cache service; whichever arrives second starts the sync.
		this.syncCache();
		// getPreferences is the activity's own private file, separate from the named file getPrefs
		// returns; "listIndex" is written by saveListState.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
		// Autoplay needs both a playlist and a bound service; otherwise the requests wait for
		// onServiceConnected.
		if (this.playlist != null && this.audioService != null) {
			// A requested track plays only if the service is stopped or paused on another
			// playlist; with autoPlayTrack 3 and the service paused on this playlist nothing
			// starts, but the request is still cleared.
			if (this.autoPlayTrack >= 0) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean sameList = this.playlist.isSamePlaylist(servicePlaylist);
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !sameList)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// The early return only skips clearing autoPlayFirst, which is already false in
				// this case.
				if (!this.autoPlayFirst) {
					return;
				}
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean sameList = this.playlist.isSamePlaylist(servicePlaylist);
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !sameList)) {
					this.playTrack(0);
				}
			}
			this.autoPlayFirst = false;
		}
	}

	/**
	 * Starts the cache sync once both the playlist and the cache service are there.
	 */
	private void syncCache() {
		// The task field is cleared only in onStop, so within one started period the sync runs
		// once even though refreshList calls this repeatedly.
		if (this.playlist != null && this.cacheService != null && this.playlistCacheTask == null) {
			this.playlistCacheTask = new PlaylistCacheTask();
			this.playlistCacheTask.activity = this;
			this.playlistCacheTask.execute();
		}
	}

	/**
	 * The manager saves its static current playlist, so that is set before the service is started.
	 */
	private void requestSavePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.action.SAVE", null, this, Audio546589_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546589_playlist.json");
		Audio546589_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(serviceIntent);
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * current track and player state when it matches the service's playlist.
	 */
	private void mergeInto(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			// A service without a playlist skips the matching and simply receives the new one.
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// this.playlist is the object the caller just set to newPlaylist, so the test
				// compares the service's playlist with the incoming one.
				if (!servicePlaylist.matches(this.playlist)) {
					// A service busy with a different playlist keeps it and is not handed the new
					// one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's index does not point at its current item, the current item
					// is looked up in the new playlist, first as an item and then by URI; a
					// service index of -1 with the current item's URI at row 2 of the new list
					// gives 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Only a valid index is applied; -1 leaves the new playlist's own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state so the list shows the
				// same state.
				newPlaylist.playerState = this.audioService.getPlayerState();
			}
			// Reached whenever the service is bound, including when its playlist had no match to
			// merge.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
	 * activity-private file used for the list scroll.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev614087.app988445.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference decides; a missing key gives OFF and an unknown stored name makes
	 * valueOf throw, so the later fallbacks apply only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String key = "REPEAT_MODE";
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(key, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		// Fallback order is the activity's playlist, then the service, then OFF.
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode under key "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String key = "PLAYLIST_MODE";
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(key,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first completely visible row, the player state and the current track index in the
	 * activity-private preferences.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int firstPosition = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as when no row is fully visible, is stored as 0.
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences prefs = this
					.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playerState.name());
						editor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}

			}
		}
	}

	/**
	 * True whenever the bound service holds the same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null && this.playlist != null && this.playlist
				.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Stores the pending tone request, then offers the system screen for this package's
	 * write-settings grant.
	 */
	private void requestWriteSettings(final int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingIndex = position;
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Request code 50 routes the return to onActivityResult, which resumes the
					// pending tone request if the grant was given.
					Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri
							.parse("package:com.mivorio.dev614087.app988445"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio546589.this.pendingRequestCode = -1;
					Audio546589.this.pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio546589.this.pendingRequestCode = -1;
				Audio546589.this.pendingIndex = -1;
			}
		};
		this.showMessageDialog(message, listener, cancelListener);
	}

	/**
	 * For code 50 the grant is read again from canWriteSettings, not from the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 50:
			// Only a complete pending request (code and index both set) continues to the
			// storage-permission step.
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingIndex != -1) {
					this.requestPermissionAndSet(this.pendingRequestCode,
							this.pendingIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingIndex = -1;
			}
			break;
		default:
			break;
		}
		// super always runs, including for code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showInGroup(this,
				((LinearLayout) findViewById(R.id.contentAdLayout)), AdOptions.Placement.CONTENT);
	}

	/**
	 * Unbinding already happened in onStop; here the lookup is cancelled and references dropped.
	 */
	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		// Clearing audioService makes later callbacks treat the service as unbound.
		this.audioService = null;
		this.blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Saving on pause keeps the scroll position even when the activity is later destroyed without
	 * onStop's save.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.saveListState();
		retainingInstance = false;
	}

	/**
	 * Codes 1 to 3 come from requestPermissionAndSet and apply the tone only when the first result
	 * is granted; other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyTone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyTone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyTone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared on every path, granted or not.
		this.pendingRequestCode = -1;
		this.pendingIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on restart; EXPANDED re-runs the expansion and SAVED
	 * reloads the file with a one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.onActivityRestart();
			// Any other status leaves the playlist as it is.
			PlaylistStatus status = Audio546589_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
			if (status == PlaylistStatus.SAVED) {
				this.loadSavedPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Everything needed to rebuild the info dialog, the pending lookup and the refresh state is
	 * stored so onCreate can restore it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is stored only when set; onCreate treats its presence as an interrupted
		// lookup.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	private int rotation = -1;

	/**
	 * Views are wired before the playlist is built because refreshList needs recyclerView and
	 * layoutManager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio546589_activity_title);
		// Set up the music controls for inflation.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated controls keep the id from their own layout instead of the
			// stub's inflated-id setting.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Obtain references to the music controls, install click listeners.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setOnClickListener(this);
		}
		ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// recyclerView is assumed to be in the layout; refreshList, playTrack and other methods
		// dereference it.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The app name id is fetched only once per instance.
		if (this.appColor == -1) {
			this.appColor = AppNames.getNameId(this);
		}
		boolean lastInfoDidNotWork = false;
		// Restoring happens before the playlist is chosen so lastInfoDidNotWork and
		// showingTrackInfo can shorten the load's max age.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a lookup was still running when the activity went away.
			lastInfoDidNotWork = (this.pendingItem != null);
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The launch extra is consumed on the first create only, not again after a configuration change.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;
		// While the manager is already loading, no new load starts; its broadcast reaches the
		// receiver registered in onStart.
		if (!Audio546589_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio546589_track_types,
					R.array.Audio546589_track_files);
			// Expandable playlists go through the manager; the refresh menu item is kept for them.
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = 24L * 60L * 60L * 1000L;
				// While the info dialog was open or a lookup was interrupted, the load is asked
				// with a max age of 0 instead of one day.
				boolean needToAskAgainAboutInfo = this.showingTrackInfo
						|| lastInfoDidNotWork;
				if (needToAskAgainAboutInfo) {
					maxAge = 0L;
				}
				this.loadSavedPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built here from the resource arrays, with the
				// stored modes, and shown at once without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.title = "Audio546589/playlist_988445_614087_546589";
				builder = builder.addTracks(this,
						R.array.Audio546589_track_files,
						R.array.Audio546589_track_titles,
						R.array.Audio546589_track_descriptions,
						R.array.Audio546589_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.id = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshList();
			}
		} else {
			// On a fresh create the expandable flag is computed here; after recreation it came
			// from the saved state.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio546589_track_types,
						R.array.Audio546589_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// A running expansion restarts the refresh animation, deferred until the menu exists.
			if (Audio546589_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnim();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
		// The display rotation is recorded in rotation, -1 until then.
		final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			this.rotation = display.getRotation();
		}
		// -1 asks applyColors to take the colours from the toolbar theme.
		this.applyColors(-1);
	}

    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while the lookup runs; both are
     * managed dialogs, so onPrepareDialog runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Both the OK button and cancelling clear showingTrackInfo so the dialog is not reopened
        // after recreation.
        if(id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            Dialog infoAlert = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            return infoAlert;
        } else if(id == 3) {
            // The indeterminate progress dialog is shown for the track-info lookup started in
            // onPrepareDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog so the next showDialog(3) builds
            // and prepares a fresh one; with no task running nothing is done.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the files on
     * disk and with what the audio service is playing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by syncCache before execute; read from the background thread in doInBackground.
         */
        Audio546589 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Tells onPostExecute whether any cache entry changed and the list needs redrawing.
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(changed);
            }
            // Storage readability and download permission are sampled once for the whole pass.
            boolean storageAvailable = NetworkUtils.isStorageReadable();
            boolean canDownload = NetworkUtils.canDownload();
            if (activity.audioService != null) {
                boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // With a different playlist in the service, AudioItem.empty() is compared against
                // instead of the service's current item.
                AudioItem serviceItem = (sameList? activity.audioService.getCurrentItem() : AudioItem.empty());
                int size = activity.playlist.size();
                // The loop checks isCancelled on every item so onStop's cancel ends it early.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String url = audioItem.uri;
                    boolean sameTrack = audioItem.isSameAs(serviceItem);
                    // Only items the cache service already tracks are reconciled; untracked ones
                    // can still get a player state below.
                    if (activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        boolean flagged = cacheItem.flagged;
                        // A flagged entry keeps its flag only while storage is readable and its
                        // file exists; otherwise the flag is cleared.
                        if (flagged) {
                            // The file counts as present only with readable storage, a non-empty
                            // file name and an existing file at getCachedPath.
                            boolean inCache = (storageAvailable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()));
                            if (!inCache) {
                                activity.cacheService.setFlagged(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean inCache = (storageAvailable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()));
                            if(inCache) {
                                activity.cacheService.setFlagged(url, true);
                            } else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // state is the value read before the changes above.
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are downloaded again only while storage can be written.
                        // Otherwise an item marked PLAYING or STREAMING that is not the service's
                        // current track is marked STOPPED.
                        if(!canDownload || state != CacheItem.CacheState.QUEUED) {
                            if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !sameTrack)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        } else {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }
                    // The service's current track of this playlist gets STREAMING, PLAYING or
                    // PAUSED to match the service.
                    if(sameList && sameTrack) {
                        CacheItem.CacheState status;
                        AudioCacheService service;
                        if(activity.audioService.isPlaying()) {
                            if(activity.audioService.isStreaming()) {
                                service = activity.cacheService;
                                status = CacheItem.CacheState.STREAMING;
                            } else {
                                service = activity.cacheService;
                                status = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            // A stopped service leaves the track's state as it is and skips the
                            // change flag.
                            if(!activity.audioService.isPaused()) {
                                continue;
                            }
                            service = activity.cacheService;
                            status = CacheItem.CacheState.PAUSED;
                        }

                        service.setStatus(url, status);
                        changed = true;
                    }
                }
            } else {
                // Without an audio service only the file flags are reconciled; player states and
                // queued downloads are left alone.
                int size = activity.playlist.size();
                for(int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if(audioItem == null) {
                        continue;
                    }
                    String url = audioItem.uri;
                    if (activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        boolean flagged = cacheItem.flagged;
                        if (flagged) {
                            boolean inCache = (storageAvailable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()));
                            if (!inCache) {
                                activity.cacheService.setFlagged(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean inCache = (storageAvailable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()));
                            if(inCache) {
                                activity.cacheService.setFlagged(url, true);
                            } else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Undoes everything onStart set up and saves an expandable playlist unless the manager is
     * already saving.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save goes through the manager, which stores its static current playlist.
        if(this.playlistExpandable && !Audio546589_PlaylistManager.isSaving(this)) {
            this.requestSavePlaylist();
        }
        // Cancelling the sync task and clearing the field lets the next start run a fresh sync.
        if(this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }
        // A bind still in progress is undone too, since bindService was already called.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        // Receivers are unregistered here, so broadcasts sent while stopped are not seen; onStart
        // re-registers them.
        if(this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so the next lookups find the current views.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnim();
    }

    /**
     * serviceBinding is true from bindService until onServiceConnected sets serviceBound, which
     * stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added and which group actions are carried
     * out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase used by blinkTimer: the next tick sets the label visible when true.
     */
    private boolean blinkVisible = false;

    /**
     * Once bound, the cache service is given its file names and the playlist sync is started.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its serviceRef reference, read with get().
            ServiceBinder mBinder = (ServiceBinder) service;
            AudioCacheService controlsService = (AudioCacheService) mBinder.serviceRef
                    .get();
            cacheService = controlsService;
            cacheBound = true;
            // The shared cache file is set before this screen's cache file is merged into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio546589_cache.dat");
            Audio546589.this.syncCache();
        }

        // Called only when the connection is lost unexpectedly, not on unbindService.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    private AudioService audioService;
    /**
     * Once the audio service is bound, the controls are refreshed, the two playlists are
     * reconciled and any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to this Service, cast the IBinder and get the
            // Service instance
            ServiceBinder mBinder = (ServiceBinder) service;
            // The service object is taken from the binder's serviceRef.
            AudioService controlsService = (AudioService) mBinder.serviceRef
                    .get();
            audioService = controlsService;
            serviceBound = true;
            // Called before the playlist reconciliation, so it reflects whatever the service held
            // at bind time.
            Audio546589.this.updateControls();
            // A paused track of this playlist makes the current-time label blink, as the Paused
            // broadcast would.
            if (Audio546589.this.audioService != null) {
                if (Audio546589.this.isPlayingThisPlaylist()
                        && Audio546589.this.audioService
                                .getPlayerState() == AudioService.PlayerState.Paused) {
                    if (Audio546589.this.blinkTimer != null) {
                        Audio546589.this.blinkTimer.start();
                    }
                }
            }
            if (Audio546589.this.playlist != null && Audio546589.this.audioService != null) {
                Playlist servicePlaylist = Audio546589.this.audioService.getPlaylist();
                // An empty service receives this playlist with position 0 and auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio546589.this.audioService.setPlaylist(Audio546589.this.playlist);
                    Audio546589.this.audioService.startPosition = 0;
                    Audio546589.this.audioService.setAutoResume(false);
                } else {
                    // For the same playlist the activity adopts the service's object, so current
                    // index and player state stay shared between both.
                    if (Audio546589.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio546589.this.playlist = servicePlaylist;
                        Audio546589.this.audioService.startPosition = 0;
                        Audio546589.this.audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = Audio546589.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            AudioListAdapter alAdapter = (AudioListAdapter) adapter;
                            alAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Same rule as refreshList: play the requested track only if the service is
                // stopped or paused on another playlist, then clear both autoplay requests.
                if (Audio546589.this.autoPlayTrack >= 0) {
                    if (Audio546589.this.audioService.isStopped() || (Audio546589.this.audioService.isPaused() && !Audio546589.this.playlist.isSamePlaylist(Audio546589.this.audioService.getPlaylist())))
                        Audio546589.this.playTrack(Audio546589.this.autoPlayTrack);
                    Audio546589.this.autoPlayTrack = -1;
                    Audio546589.this.autoPlayFirst = false;
                } else if (Audio546589.this.autoPlayFirst) {
                    // The autoPlayFirst path starts track 0 without checking the service's state.
                    Audio546589.this.playTrack(0);
                    Audio546589.this.autoPlayFirst = false;
                }
            }
            // The indicators show the stored modes, not the service's.
            Audio546589.this.updateShuffleIndicator(Audio546589.this
                    .getShuffleMode());
            Audio546589.this.updateRepeatIndicator(Audio546589.this.getRepeatMode());
        }

        // serviceBound is cleared but audioService is kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receiver for player error and state change broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback leaves this screen's controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // STATE_CHANGED carries the state name; valueOf throws if the extra is missing or not
            // a PlayerState name.
            if ("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent
                        .getStringExtra("com.mivorio.dev614087.app988445.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(playerStateName)) {
                // Preparing shows the service's now-playing text, switches to the pause button and
                // resets the progress before playback starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets progress and shows the play button; a real title is cleared, but
                // an existing no_track text is left alone.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    startBlink();
                    break;
                // Paused starts the blinking current-time label; the other states stop it through
                // startBlink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the list, and the return stops the action from being
                // checked against the other branches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED updates the seek bar and current time from the SEEK_POSITION extra,
            // 0 if missing.
            if ("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev614087.app988445.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text shows no_track; a non-empty text is replaced by "" when the
            // service is stopped and a real title is showing.
            if ("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev614087.app988445.extra.NOW_PLAYING_TEXT");
                // Example: the service stopped while showing "Song" and a new non-empty text
                // arrives, so the title becomes empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Player errors replace the title with the message; a missing message changes nothing.
            if ("com.mivorio.dev614087.app988445.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev614087.app988445.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done,
     * then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reloaded on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action and PLAYER_TYPE 0 go with the bind; serviceBinding stops a second bind
        // while this one is pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app988445.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind leaves it false and onStop does
        // not unbind.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class),
                    this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track-changed and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter stateIntentFilter = new IntentFilter(
                    "com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED");
            stateIntentFilter.addAction("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateIntentFilter.addAction("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED");
            stateIntentFilter.addAction("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED");
            stateIntentFilter.addAction("com.mivorio.dev614087.app988445.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver,
                        stateIntentFilter);
            }
        }
        // The ringtone receiver listens for the SetRingtoneService result actions.
        if (setRingtoneReceiver == null) {
            IntentFilter stateIntentFilter = new IntentFilter(
                    "com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET");
            stateIntentFilter.addAction("com.mivorio.dev614087.app988445.SetRingtoneService.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, stateIntentFilter);
        }
        // The playlist manager receiver listens for loaded, not loaded, saved, expanded and error
        // broadcasts.
        if (this.playlistManagerReceiver == null) {
            IntentFilter stateIntentFilter = new IntentFilter(
                    "com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateIntentFilter.addAction("com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateIntentFilter.addAction("com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateIntentFilter.addAction("com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateIntentFilter.addAction("com.mivorio.dev614087.app988445.Audio546589.PlaylistManager.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, stateIntentFilter);
        }
        // Called before the service connects; with no service it shows the no-track state.
        this.updateControls();
    }

    private AudioCacheApi cacheConnection;

    /**
     * With no service or another playlist in it, shows the empty no-track state; otherwise mirrors
     * the service's duration, position, title and play state.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The list is redrawn so rows drop any playing marks.
            if (audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                this.startBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The seek bar's max is the service's duration, so progress values share its
                // units.
                this.seekBar.setEnabled(true);
                // Until the service is prepared only the progress is reset; duration and position
                // are not read.
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view has been found yet, no status
                    // text exists, or it shows no_track, so error text set by broadcasts is kept.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(this
                                    .getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    String element;
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows 0 and "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        element = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        element = "0:00";
                    }
                    setCurrentTimeText(element);
                    int duration = audioService.getDuration();
                    // An unknown duration (-1) shows "0:00".
                    element = duration != -1 ? TimeFormatter
                            .format(duration) : "0:00";
                    this.setTotalTimeText(element);
                    // Starts the one-second refresh loop; progressRunnable keeps reposting itself
                    // while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every call; only user drags send seekTo, and only
                // while the service holds this playlist.
                this.seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                    int progress, boolean fromUser) {
                                // Programmatic setProgress calls pass fromUser false and do not
                                // seek.
                                if (fromUser
                                        && Audio546589.this.audioService != null) {
                                    if (Audio546589.this.isPlayingThisPlaylist()) {
                                        Audio546589.this.audioService.seekTo(progress);
                                    }
                                    Audio546589.this.setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                // Play/pause visibility follows the service's playing flag, combined with the
                // playlist check in updatePlayPauseButtons.
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the secondary colour; SHUFFLE only
     * changes the tint to the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Drawable resource;
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                resource = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIndicator.setImageDrawable(resource);
                color = this.secondaryColor;
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = this.primaryColor;
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            default:
                resource = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIndicator.setImageDrawable(resource);
                color = this.secondaryColor;
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE and shows the message as a toast.
     */
    private void setShuffle(Playlist.ShuffleMode sm, String message) {
        if (this.playlist != null) {
            // Switching to SHUFFLE reshuffles the local playlist; SEQUENTIAL only sets the mode.
            this.playlist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        // The service's playlist is shuffled only when there is no local playlist or its order
        // differs from the local one's.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist
                            .hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(sm);
        // Stored in the named prefs file under "PLAYLIST_MODE", the key getShuffleMode reads.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain icon with the secondary colour; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted with the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable resource;
            int color;
            switch (repeatMode) {
            case OFF:
                resource = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(resource);
                color = this.secondaryColor;
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                resource = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                repeatIndicator.setImageDrawable(resource);
                color = this.primaryColor;
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            // The SRC_IN filter with the primary colour is applied last, so it is the tint that
            // shows.
            case ALL_TRACKS:
                resource = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(resource);
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(color);
                color = this.primaryColor;
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            default:
                resource = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(resource);
                color = this.secondaryColor;
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, stores it under REPEAT_MODE and
     * shows the message as a toast.
     */
    private void setRepeat(Playlist.RepeatMode rm, String message) {
        // The service is told through setRepeatMode rather than a field on its playlist.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(rm);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = rm;
        }
        this.updateRepeatIndicator(rm);
        // Stored in the named prefs file under "REPEAT_MODE", the key getRepeatMode reads.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            // The toast is created once with empty text and reused for every later message.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means the colour is taken from the toolbar theme's text colour; any other value is used
     * as the primary colour directly.
     */
    private void applyColors(int color) {
        // If the theme attribute resolves to 0, primaryColor keeps its previous value.
        if(color == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeAttr != 0) {
                Context themeResId = ThemeUtils.obtainStyle(this, themeAttr);
                color = ThemeUtils.getTextColor(themeResId);
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // The secondary colour starts equal to the primary one and is replaced by the theme's
        // accent colour when the toolbar theme resolves.
        this.secondaryColor = this.primaryColor;
        // The accent is derived with the primary colour as its second argument.
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeAttr != 0) {
            Context themeId = ThemeUtils.obtainStyle(this, themeAttr);
            color = ThemeUtils.getAccentColor(themeId, this.primaryColor);
            this.secondaryColor = color;
        }
        // Transport buttons and time labels get the primary colour and the shuffle and repeat
        // indicators the secondary one; the indicators are tinted again whenever their update
        // methods run.
        ImageView tintView;
        tintView = (ImageView) findViewById(R.id.play);
        if(tintView != null) {
            color = this.primaryColor;
            tintView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        tintView = (ImageView) findViewById(R.id.pause);
        if(tintView != null) {
            color = this.primaryColor;
            tintView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        TextView tintTextView;
        tintTextView = (TextView) findViewById(R.id.track_title);
        if(tintTextView != null) {
            color = this.primaryColor;
            tintTextView.setTextColor(color);
        }
        tintTextView = (TextView) findViewById(R.id.time_current);
        if(tintTextView != null) {
            color = this.primaryColor;
            tintTextView.setTextColor(color);
        }
        tintView = (ImageView) findViewById(R.id.prev);
        if(tintView != null) {
            color = this.primaryColor;
            tintView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        tintView = (ImageView) findViewById(R.id.next);
        if(tintView != null) {
            color = this.primaryColor;
            tintView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        tintView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(tintView != null) {
            color = this.secondaryColor;
            tintView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        tintView = (ImageView) findViewById(R.id.indicator_repeat);
        if(tintView != null) {
            color = this.secondaryColor;
            tintView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        tintTextView = (TextView) findViewById(R.id.time_total);
        if(tintTextView != null) {
            color = this.primaryColor;
            tintTextView.setTextColor(color);
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the text colour always goes to
     * applyColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controllerView = (LinearLayout) findViewById(R.id.music_controls);
            if(controllerView != null) {
                controllerView.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows share as an action with its icon when enabled, and keeps the refresh item only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is enabled the item's icon is set and it is always shown as an action.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping refreshItem lets start/stopRefreshAnim expand and collapse it; a deferred
        // animation request is replayed here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnim();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater, the menu and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items that leave handled false go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
        // This item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(Audio546589.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The shuffle items leave handled false, so the superclass also sees them.
        case R.id.shuffle_mode_on:
            setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // The repeat items act only when a playlist exists; otherwise they go on to the
        // superclass.
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeat(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Refresh saves the scroll position first, then re-expands the playlist from the resource
        // arrays.
        case R.id.refresh:
            saveListState();
            this.expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Shares the current item's description when the service is not prepared, otherwise the
        // service's now-playing text plus the current remote URI.
        case R.id.share:
            String shareMessage = "";
            // With no prepared service only a valid local current index produces text.
            if (this.audioService == null
                    || !this.audioService.isPrepared()) {
                if (this.playlist != null
                        && this.playlist.getCurrentIndex() != -1) {
                    shareMessage = this.describeItem(this.playlist
                            .getCurrentItem());
                }
            } else {
                // The now-playing text is used unless it is empty or the no_track string.
                String title = this.audioService.getNowPlayingText();
                if (title != null
                        && title.length() > 0
                        && !title.equals(this.getString(R.string.no_track))) {
                    shareMessage = this.getString(R.string.listening_to, title);
                }
                // Now playing "Song" on a remote item gives the listening_to text for "Song", then
                // " " and the item's URI.
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null
                        && currentItem.isRemote()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += currentItem.uri;
                }
            }
            // With no text at all, the app name from AppNames fills the listening_to text.
            if (shareMessage.length() == 0) {
                shareMessage = this.getString(R.string.listening_to,
                        AppNames.getName(this, this.appColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
            handled = true;
            break;
        // Stop is marked handled even with no service bound.
        case R.id.stop:
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            break;
        }
        // Returns the superclass's answer for anything not handled here.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the shuffle and repeat submenu items that match the modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the "off" item; any other mode checks "on".
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Defaults to the off item; only ONE_TRACK and ALL_TRACKS pick another.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for pendingItem
     * each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Nothing is filled unless showingTrackInfo is set and the view from onCreateDialog
        // exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = null;
                View labelView = null;
                View lineView = null;
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    String text;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                // Each section shows its heading, separator line and text only when its value is
                // non-empty; otherwise all three are hidden.
                labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied from a posted runnable because the
                        // ScrollView can only scroll after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // With no pending item the dialog removes itself through a posted runnable.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                // Live streams are queried over the network, asset tracks read from their file
                // descriptor, and other tracks through FileMetadataTask.
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    // A stream whose last lookup failed is not queried again; its info is shown
                    // from the item alone.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onExecute(Object results) {
                                LoadResult trackData = results == null ? LoadResult.empty() : (LoadResult) results;
                                // A failed or empty lookup is remembered as the last bad URL and
                                // reported instead of showing empty info.
                                if (trackData == LoadResult.empty()) {
                                    lastHtml = item.uri;
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                    Toast.makeText(Audio546589.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                showTrackInfo(item, trackData);
                            }
                        };
                        LiveStreamMetadataTask liveTask = new LiveStreamMetadataTask(callback);
                        metadataTask = liveTask;
                        String[] args = { item.uri };
                        liveTask.execute(args);
                    } else {
                        // LoadResult.empty() makes showTrackInfo use only the item's title and
                        // description.
                        LoadResult trackData = LoadResult.empty();
                        showTrackInfo(item, trackData);
                    }
                } else {
                    // Non-live lookups show the info dialog even when the result is null, since
                    // null becomes LoadResult.empty().
                    this.pendingItem = item;
                    FileMetadataTask fileTask;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onExecute(Object results) {
                            LoadResult trackData = results == null ? LoadResult.empty() : (LoadResult) results;
                            showTrackInfo(item, trackData);
                        }
                    };
                    // Assets are opened from the playlist folder when one is set.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String fileAssetName;
                            // Folder "music" and URI "a.mp3" give asset name "music/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            if (folder == null || "".equals(folder)) {
                                fileAssetName = url;
                            } else {
                                fileAssetName = folder + "/" + url;
                            }
                            AssetFileDescriptor[] fileDescriptors = new AssetFileDescriptor[1];
                            fileDescriptors[0] = this.getAssets().openFd(fileAssetName);
                            assetTask.execute(fileDescriptors);
                        } catch (IOException e) {
                            // On IOException the lookup state is cleared and the dialog removal
                            // and toast are posted so they run after the current dialog call
                            // returns.
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio546589.this.removeDialog(3);
                                        Toast.makeText(Audio546589.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                };
                                handler.post(r);
                            }
                        }
                    } else {
                        fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;
                        String[] args = { item.uri };
                        fileTask.execute(args);
                    }
                }
            } else if (handler != null) {
                // Without an item the progress dialog has nothing to wait for and removes itself.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Audio546589.this.removeDialog(3);
                    }
                };
                handler.post(r);
            }
        }
    }

    /**
     * True for any non-null URL other than lastHtml; a null URL is never new.
     */
    private boolean isNewHtml(String url) {
        return (url != null
                && !url.equals(this.lastHtml));
    }

    /**
     * The task fields are cleared at once; the dialog work is posted to the main-thread handler
     * since the metadata callback may run elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult trackData) {
        this.metadataTask = null;
        this.pendingItem = null;
        // The runnable removes progress dialog 3, fills the trackInfo fields and shows dialog 2,
        // whose text onPrepareDialog fills from those fields.
        if(this.handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (trackData != null && trackData != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line: item "Radio" with
                        // song "Hit" gives "Radio", two line separators, then "Hit".
                        trackInfoTitle = trackData.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackData.getSongTitle() : item.title;
                        StringBuilder listenerBuilder = new StringBuilder();
                        // The stream block lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        listenerBuilder.append(getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        listenerBuilder.append(lineSeparator);
                        listenerBuilder.append(getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners));
                        listenerBuilder.append(lineSeparator);
                        listenerBuilder.append(getString(R.string.metadata_peak_listeners, trackData.peakListeners));
                        listenerBuilder.append(lineSeparator);
                        listenerBuilder.append(getString(R.string.metadata_max_listeners, trackData.maxListeners));
                        listenerBuilder.append(lineSeparator);
                        listenerBuilder.append(getString(R.string.metadata_bitrate, trackData.bitrate));
                        trackInfoShoutcast = listenerBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier lookup do not
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
                    Audio546589.this.showDialog(2);

                    isNewHtml(item.uri);
                }
            };
            this.handler.post(r);
        }
    }
}
