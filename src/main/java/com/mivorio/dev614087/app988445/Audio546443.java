/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService, with cache state from a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio546443_PlaylistManager to load or expand it; the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which installs it, hands it to the service through adoptPlaylist and
 * rebuilds the list. onStart binds both services and registers three receivers, and onStop undoes
 * each of these, so every start is matched by one stop. Player state reaches the screen through
 * the service connection callback, AudioServiceReceiver broadcasts and a once-a-second progress
 * poll. Context menu entries carry their action in the group id and the row in the item id, and
 * the ringtone-style actions pass through write-settings and storage-permission steps that keep
 * the pending choice in permissionRequest and permissionTrack.
 */
package com.mivorio.dev614087.app988445;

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

public class Audio546443 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * The cache reconciliation task currently running; startCacheSync replaces it on each call,
	 * and onStop cancels and clears it.
	 */
	private Audio546443.CacheSyncTask syncTask;
	/**
	 * Row to play on launch, read from the launching intent's AutoPlayTrack extra; -1 means none.
	 * Whichever of onServiceConnected or refreshList first finds both a playlist and a service
	 * consumes it and resets it to -1, so it fires at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set and no autoPlayTrack is given, the first row is played once the service and
	 * playlist are both ready; it is cleared after that check.
	 */
	private boolean autoPlayPending;
	/**
	 * The set-as choice waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1
	 * for none. It is also the request code given to requestPermissions.
	 */
	private int permissionRequest;
	/**
	 * Playlist row for the pending set-as choice, or -1; reset together with permissionRequest
	 * whenever the choice is carried out or declined.
	 */
	private int permissionTrack;
	/**
	 * Player type from PodcastPreferences, read again on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Scroll offset of the track info dialog, saved with instance state and restored after layout
	 * in onPrepareDialog; set back to 0 whenever new info is shown.
	 */
	int scrollY;
	/**
	 * The info* strings are the content of the track info dialog (id 2); applyTrackInfo fills them
	 * and they survive recreation through the saved instance state.
	 */
	String infoShoutcast;
	String infoAlbum;
	String infoTitle;
	String infoArtist;
	String infoYear;
	String infoDescription;
	/**
	 * True while the track info dialog is up; its OK button and cancel both clear it, and onCreate
	 * uses it to avoid accepting a cached playlist while info is being restored.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again on the next
	 * onPause.
	 */
	private boolean retaining;
	/**
	 * Resource id of the app name, resolved once in onCreate; used as the fallback share text when
	 * no track text is available.
	 */
	int appNameId = -1;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	private Audio546443.AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Content view of the track info dialog, kept so onPrepareDialog can fill its sections and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View infoView;
	/**
	 * These flags gate the ringtone, notification, alarm and share context entries and the share
	 * menu item; the constructor sets all of them to true.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored, and several branches compare it
	 * with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Whether the track resources must be expanded through the playlist manager; only then is the
	 * playlist saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is true only for an expandable playlist.
	 */
	private boolean refreshNeeded;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view shows progress; null until the menu is built and when
	 * the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Progress was asked for before the menu existed; onCreateOptionsMenu starts it once
	 * refreshItem is found.
	 */
	private boolean startProgressPending;
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	private int toolbarColor;
	/**
	 * Tints for enabled and idle control icons; applyColors replaces both from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean cacheBound;
	private AudioCacheApi cacheApi;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
	 * soon as bindService is called; onStart checks both so it never binds twice, and onStop
	 * clears both.
	 */
	private boolean serviceBound;
	private AudioService audioService;
	private ServiceConnection audioConnection;
	private boolean serviceBindRequested;
	/**
	 * Visibility the next blink tick applies to the current time label; flipped on each tick.
	 */
	private boolean blinkVisible;
	/**
	 * Metadata fetch behind the progress dialog (id 3); cancelled when that dialog is cancelled
	 * and in onDestroy.
	 */
	MetadataTask loadTask;
	/**
	 * Item whose track info is being fetched. It is saved as a parcelable, so after recreation
	 * onCreate can see that a fetch was pending.
	 */
	AudioItem pendingItem;
	/**
	 * URI of the last live stream whose metadata fetch failed, so isNewHtml skips asking it again.
	 * It is written in the load listener's onException, whose UI work is posted through handler
	 * rather than done in place.
	 */
	volatile String lastBadHtml;
	/**
	 * Created when the activity is constructed, so posted work runs on that thread's looper; task
	 * callbacks use it to touch dialogs and toasts.
	 */
	private final Handler handler;
	private BlinkTimer blinkTimer;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation;
	/**
	 * Progress poll posted on the seek bar; see the runnable built in the constructor.
	 */
	private Runnable progressUpdater;

	/**
	 * Sets defaults and builds the two service connections, the blink timer and the progress poll
	 * once, so the same connection objects are used for every bind and unbind.
	 */
	public Audio546443() {
		this.permissionRequest = -1;
		this.permissionTrack = -1;
		this.streamType = PlayerType.STREAM;
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareEnabled = true;
		this.shareMenuEnabled = true;
		this.serviceBound = false;
		this.serviceBindRequested = false;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.rotation = -1;
		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is cast to the app's ServiceBinder and the service taken from its
				// serviceRef, so audioService can still be null here; every later step checks it.
				ServiceBinder serviceBinder = (ServiceBinder) binder;
				audioService = (AudioService) serviceBinder.serviceRef.get();
				serviceBound = true;
				// The player state is refreshed before the playlists are reconciled, so the
				// controls first show whatever the service is already doing.
				refreshPlayerState();
				if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					startBlink();
				}

				// Reconciles playlists: when the service already holds a non-empty copy of the
				// same playlist, that instance replaces ours, keeping its order and current index,
				// and the adapter is pointed at it. When the service holds none or an empty one,
				// it gets ours. A different non-empty playlist in the service is left alone.
				if (Audio546443.this.playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}

					// Plays the launch track only when the service is stopped, or paused on
					// another playlist, since && binds before ||; a track already playing is never
					// interrupted. The request is cleared either way.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// Indicators are taken from the stored modes, which may differ from the service's
				// playlist.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its last reference, and onStart
				// uses serviceBindRequested to decide whether to bind again.
				serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				ServiceBinder serviceBinder = (ServiceBinder) binder;
				cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
				cacheBound = true;
				// The service is pointed at its shared cache file and this activity's own cache
				// file is merged into it before the sync starts, so the sync sees the combined
				// records.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeCache("Audio546443_cache.dat");
				// startCacheSync needs both a playlist and cacheService, so this call covers the
				// case where the playlist arrived first.
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheApi = null;
			}
		};
		// Toggles the current time display on and off while playback is paused.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Audio546443.this.currentTimeView != null) {
					// Visibility is applied first and then flipped, so successive ticks alternate
					// visible and invisible; stopBlink forces the label visible again.
					if (Audio546443.this.blinkVisible) {
						Audio546443.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio546443.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					Audio546443.this.blinkVisible = !Audio546443.this.blinkVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Each tick reads the service position; -1 means no position yet and shows "0:00".
				// The runnable reschedules itself 1000 ms later only while the service is playing,
				// so the poll ends by itself on pause or stop and refreshPlayerState restarts it.
				if (Audio546443.this.audioService != null) {
					if (Audio546443.this.seekBar != null) {
						int position = Audio546443.this.audioService.getCurrentPosition();
						if (position != -1) {
							Audio546443.this.seekBar.setProgress(position);
							Audio546443.this.setCurrentTime(TimeFormatter.format(position));
						} else {
							Audio546443.this.seekBar.setProgress(position);
							Audio546443.this.setCurrentTime("0:00");
						}

						if (Audio546443.this.audioService.isPlaying()) {
							Audio546443.this.seekBar.postDelayed(Audio546443.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Starts SetRingtoneService for one playlist row with a RingtoneManager type. It refuses, with
	 * a toast for each case, when external storage is not mounted, there is no playlist, the row
	 * is invalid, the track is a live stream, or a ringtone is asked on a device without
	 * telephony.
	 */
	private void startSetAs(int i, int type) {
		String state = Environment.getExternalStorageState();
		AudioItem item;
		String typeName;
		Intent intent;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {

				if (playlist.isValidIndex(i)) {
					item = playlist.getItem(i);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// getTypeName throws for types other than ringtone, notification and
						// alarm; every caller here passes one of those RingtoneManager constants.
						typeName = getTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{typeName}), Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			typeName = this.getTypeName(type);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes an internal type code of 1 ringtone, 2 notification or 3 alarm. The choice is stored
	 * first so the rationale dialog and onRequestPermissionsResult can pick it up later, and the
	 * code itself becomes the permission request code. Code 3 maps to TYPE_ALARM, which is 4, so
	 * internal codes and ringtone types are not interchangeable.
	 */
	private void setAsWithPermission(int type, int track) {
		this.permissionRequest = type;
		this.permissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a confirm dialog comes first and its OK button
			// issues the request; otherwise the permission is requested at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				Audio546443.SetAsCallback callback = new Audio546443.SetAsCallback();
				Audio546443.SetAsCancelCallback cancelCallback = new Audio546443.SetAsCancelCallback();
				this.showConfirmDialog(message, callback, cancelCallback);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}

		} else {
			// Permission already held: the choice is carried out now and cleared; a code outside 1
			// to 3 only clears it.
			switch (type) {
				case 1:
					this.startSetAs(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.startSetAs(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.startSetAs(track, RingtoneManager.TYPE_ALARM);
			}
			this.permissionRequest = -1;
			this.permissionTrack = -1;
		}
	}

	/**
	 * Stores the choice and asks to open the system write-settings screen; onActivityResult
	 * resumes the choice when the user comes back with the right granted.
	 */
	private void requestWriteSettings(int type, int track) {
		this.permissionRequest = type;
		this.permissionTrack = track;
		String message = this.getString(R.string.write_settings_permission_request);
		Audio546443.WriteSettingsOnClickListener onClickListener = new Audio546443.WriteSettingsOnClickListener();
		Audio546443.WriteSettingsOnCancelListener onCancelListener = new Audio546443.WriteSettingsOnCancelListener();
		this.showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Both buttons go to the same click listener, which tells them apart by the which argument;
	 * dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M the right comes with the install, so only M and later ask
		// Settings.System.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, accepting a copy no older
	 * than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second one leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.action.LOAD", (Uri) null, this, Audio546443_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546443_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Asks the manager to build the playlist from the track resource arrays and save it
	 * afterwards. The playlist built here carries title, modes and id and is handed over through
	 * the static setCurrentPlaylist before the service starts; the result returns as
	 * PLAYLIST_EXPANDED, and refresh progress shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio546443_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.title = "Audio546443/playlist_988445_614087_546443";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio546443_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546443_track_files);
		intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546443_track_titles);
		intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546443_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546443_track_types);
		intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546443_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped; many controls use it to decide between driving the service and moving the local
	 * index.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			result = true;
		}

		return result;
	}

	/**
	 * Looks up the seek bar again each time because onStop clears the field. With our playlist in
	 * the service, the bar is enabled and, once the service is prepared, gets the duration as its
	 * maximum, the current position and both time labels; an unknown value of -1 shows "0:00", and
	 * polling restarts if playing. Otherwise every control is reset to the idle no_track state.
	 */
	private void refreshPlayerState() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					int duration = audioService.getDuration();
					this.seekBar.setMax(duration);
					// The title is only filled from the service when none is shown yet or it still
					// reads no_track, so a text set by a broadcast is kept.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						this.setTrackTitle(trackTitle);
					}

					// The duration variable is reused for the position here and for the duration
					// again below.
					duration = audioService.getCurrentPosition();
					String currentTime;
					if (duration != -1) {
						this.seekBar.setProgress(duration);
						currentTime = TimeFormatter.format(duration);
					} else {
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}

					this.setCurrentTime(currentTime);
					duration = this.audioService.getDuration();
					String totalTime;
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}

					this.setTotalTime(totalTime);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				Audio546443.SeekBarChangeListener listener = new Audio546443.SeekBarChangeListener();
				this.seekBar.setOnSeekBarChangeListener(listener);
				boolean isPlaying = this.audioService.isPlaying();
				this.updatePlayPauseButtons(isPlaying);
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();
				// recyclerView is assigned in onCreate, which always runs before onStart calls
				// this.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Reuses one Toast so quick mode changes replace the text instead of queueing several toasts;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}

		}
	}

	/**
	 * Stores the first fully visible row, with -1 meaning none, stored as 0, plus the playlist's
	 * player state and current index, in this activity's private preferences; refreshList scrolls
	 * back to listIndex. commit writes synchronously before the activity goes to the background.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index == -1 ? 0 : index;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	/**
	 * The playlist to save is passed through the static setCurrentPlaylist, not the intent, so it
	 * must be set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.action.SAVE", (Uri) null, this, Audio546443_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546443_playlist.json");
		Audio546443_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * A named preferences file kept apart from the getPreferences file that holds the list
	 * position; shuffle and repeat modes live here.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.mivorio.dev614087.app988445.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name with OFF as default. Enum.valueOf never returns null and throws
	 * on an unknown name, so the fallback chain of playlist, service, then OFF runs only when
	 * prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getAppPreferences();
		String result;
		if (prefs != null) {
			result = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(result);
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * The new mode goes to the service and the local playlist before it is stored, so playback
	 * follows it at once; an empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as default; the fallbacks apply only when prefs
	 * is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getAppPreferences();
		String result;
		if (prefs != null) {
			result = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(result);
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Turning shuffle on shuffles the local playlist, then the service's playlist unless it
	 * already has the same order, for example because it is the same instance taken over in
	 * onServiceConnected, so a shared list is not shuffled twice. Turning it off only changes the
	 * mode field and does not restore the order here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = true;
				if (this.playlist != null) {
					needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
				}

				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tint;
			// OFF gets the plain repeat icon with the idle tint, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both with the active tint. The filter set after the
			// switch replaces the colorPrimary one, so ALL_TRACKS ends up with activeColor.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = this.inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = this.activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = this.activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		int tint;
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and only changes the tint; the default branch
			// tints the icon itself and returns early.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = this.inactiveColor;
					break;
				case SHUFFLE:
					tint = this.activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Shows the pause button only while playing our own playlist; otherwise the play button, so
	 * exactly one of the two is visible when both are found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && this.isPlaylistPlaying()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Builds share text from title, album, artist, year and, for remote items, the URI. For
	 * example, title "Song", album "A", artist "B", year "" gives "Song (A, B)". With no title,
	 * only the URI is used. The result is wrapped in listening_to, and is empty when the inner text
	 * is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String trackTitle = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}

				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}

				if (year != null && year.length() > 0) {
					haveYear = true;
				}

				if (haveAlbum || haveArtist || haveYear) {
					trackTitle = trackTitle + " (";
					if (haveAlbum) {
						trackTitle = trackTitle + album;
						if (haveArtist) {
							trackTitle = trackTitle + ", " + artist;
						}

						if (haveYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (haveArtist) {
						trackTitle = trackTitle + artist;
						if (haveYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (haveYear) {
						trackTitle = trackTitle + year;
					}

					trackTitle = trackTitle + ")";
				}

				boolean isRemote = item.isRemote();
				if (isRemote) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}

					trackTitle = trackTitle + item.uri;
				}

				nowPlayingText = trackTitle;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		if (nowPlayingText.length() > 0)
			nowPlayingText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
		return nowPlayingText;
	}

	/**
	 * Maps RingtoneManager types to display names. TYPE_ALARM is 4 in RingtoneManager, so any
	 * other value, including 3, throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
		}

		return name;
	}

	/**
	 * Lowercases "Audio" and adds the suffix, giving "audio_event".
	 */
	private static String getEventAction() {
		String action = "Audio";
		action = action.toLowerCase() + "_event";
		return action;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		// -1 means no title color came with the swatch, so the controls bar keeps its background.
		if (titleColor != -1) {
			this.toolbarColor = titleColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyColors(bodyColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A bodyColor of -1 means no swatch: the active tint then comes from the toolbar theme's text
	 * color, and stays as it was when that theme attribute is missing. The idle tint starts equal
	 * to the active one and becomes the theme's accent, with the active tint as the fallback
	 * argument. Shuffle and repeat icons get the idle tint here; their update methods retint them
	 * by mode.
	 */
	private void applyColors(int bodyColor) {
		int toolbarTheme;
		if (bodyColor == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		} else {
			this.activeColor = bodyColor;
		}

		this.inactiveColor = this.activeColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.activeColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeColor);
		}

		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}

	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Parent navigation is allowed only when the shared theme checker reports the material
		// theme.
		return themeChecker.checkTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio546443_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio546443_activity_title);

		ViewStub controlsContainer = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsContainer != null) {
			controlsContainer.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id and can still be
			// found by R.id.music_controls.
			controlsContainer.setInflatedId(-1);
			View controlsView = controlsContainer.inflate();
			if (controlsView == null) {
				controlsContainer.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton mode = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (mode != null) {
			mode.setOnClickListener(this);
		}

		ImageButton repeatMode = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			repeatMode.setOnClickListener(this);
		}

		// The layout must provide R.id.recycler; it is used without a null check here and in many
		// later methods.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppNames.getNameId(this);
		}

		boolean restoringTrackInfo;
		// A pending fetch also counts as restoring info, because after recreation the progress
		// dialog is shown again and onPrepareDialog restarts the fetch for pendingItem.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}

			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		// The launch extra is read only on a fresh start, so a rotation does not trigger the
		// autoplay again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// When no load or expand is in flight, an expandable playlist is loaded from the manager
		// and a plain one is built here from the resource arrays and shown at once. When one is in
		// flight from before recreation, its broadcast will deliver the playlist, so only the
		// flags and progress are set.
		if (!Audio546443_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio546443_track_types, R.array.Audio546443_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// A cached playlist up to a day old is accepted unless track info is being restored.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.title = "Audio546443/playlist_988445_614087_546443";
				builder = builder.addTracks(this, R.array.Audio546443_track_files, R.array.Audio546443_track_titles, R.array.Audio546443_track_descriptions, R.array.Audio546443_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.id = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio546443_track_types, R.array.Audio546443_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			if (Audio546443_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showInGroup(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 selects the theme colors until onToolbarSwatchReady supplies a swatch.
		this.applyColors(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		Intent startIntent;
		// Binds both services once per start, guarded by the two flags. The START intent with
		// player type 0 is the one the audio connection binds with, and the cache service is bound
		// alongside, so onStop can unbind both together.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			startIntent = new Intent("com.mivorio.dev614087.app988445.audio.action.START", (Uri) null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter audioFilter;
		// Each receiver is registered only when its field is null; onStop unregisters and clears
		// all three, so every start registers each exactly once.
		if (this.audioServiceReceiver == null) {
			audioFilter = new IntentFilter("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev614087.app988445.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Audio546443.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}

		IntentFilter ringtoneFilter;
		if (this.ringtoneReceiver == null) {
			ringtoneFilter = new IntentFilter("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev614087.app988445.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		IntentFilter playlistFilter;
		if (this.playlistReceiver == null) {
			playlistFilter = new IntentFilter("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}

		// Updates the controls from whatever audioService reference is held; the connection
		// callback refreshes them again once the binding completes.
		this.refreshPlayerState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause keeps the scroll row and current track even if the process is killed
		// before onStop.
		this.savePosition();
		this.retaining = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, which would save it anyway.
		if (this.playlistExpandable && !Audio546443_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Cancelling the sync stops its loop at the next isCancelled check, so it stops reading
		// activity fields after the services are unbound.
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// Both connections were bound together in onStart, so one guard covers both unbinds.
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.audioConnection);
			this.unbindService(this.cacheConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again; the refresh action view
		// is collapsed.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showInGroup(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a stop and start, an expandable playlist is refreshed from the manager's last
		// status: EXPANDED expands again and SAVED reloads a copy up to a day old.
		if (this.playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio546443_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled and the service reference dropped so no callback
		// updates a destroyed activity; the blink timer is stopped for the same reason.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		this.blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the internal type codes used in setAsWithPermission and
		// SetAsCallback. An empty result, as when the request is interrupted, does nothing, and
		// the pending choice is cleared in every case, including codes handled by the parent.
		switch (requestCode) {
			case 1:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetAs(this.permissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetAs(this.permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetAs(this.permissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.permissionRequest = -1;
		this.permissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Returning from the system's write settings screen.
			case 50:
				if (this.canWriteSettings()) {
					// With the write right granted, the choice continues through
					// setAsWithPermission, which may still ask for storage permission.
					if (this.permissionRequest != -1 && this.permissionTrack != -1) {
						this.setAsWithPermission(this.permissionRequest, this.permissionTrack);
					}
				} else {
					this.permissionRequest = -1;
					this.permissionTrack = -1;
				}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.infoView != null) {
			View scrollView = this.infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.scrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater li = LayoutInflater.from(this);
				this.infoView = li.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						Audio546443.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio546443.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one.
						if (Audio546443.this.loadTask != null) {
							Audio546443.this.loadTask.cancel(true);
							Audio546443.this.loadTask = null;
							Audio546443.this.pendingItem = null;
							Audio546443.this.removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.infoView != null) {
				TextView titleText = (TextView) this.infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					// An empty or null title shows the track_has_no_title text.
					if (this.infoTitle != null && this.infoTitle.length() > 0) {
						title = this.infoTitle;
					} else {
						title = this.getString(R.string.track_has_no_title);
					}

					titleText.setText(title);
				}

				View artistHeading = this.infoView.findViewById(R.id.artist_heading);
				View artistLine = this.infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are shown only when its text is
				// non-empty and hidden otherwise; the same pattern follows for album, year, stream
				// stats and description.
				if (this.infoArtist != null && this.infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.infoView.findViewById(R.id.album_heading);
				View albumLine = this.infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);
				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.infoView.findViewById(R.id.year_heading);
				View yearLine = this.infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);
				if (this.infoYear != null && this.infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
				if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descHeading = this.infoView.findViewById(R.id.description_heading);
				View descLine = this.infoView.findViewById(R.id.description_line);
				final TextView descText = (TextView) this.infoView.findViewById(R.id.description_text);
				if (this.infoDescription != null && this.infoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}

					if (descText != null) {
						descText.setText(this.infoDescription);
						descText.setVisibility(View.VISIBLE);
						// The scroll is restored by posting to the scroll view, so it runs after
						// the new text has been laid out; it only runs when a description is
						// shown.
						final ScrollView scroll = (ScrollView) this.infoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, Audio546443.this.scrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}

					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams are asked for stream stats unless this URI failed last time, in
				// which case the dialog shows the title and description with no stats.
				if (item.type.isLiveStream()) {
					if (this.isNewHtml(item.uri)) {
						this.pendingItem = item;
						ItemLoadListener listener = new ItemLoadListener() {
							@Override
							public final void onResult(LoadResult result) {
								Audio546443.this.showTrackInfo(item, result);
							}

							@Override
							public final void onEmptyUri() {
								Audio546443.this.showTrackInfo(item, LoadResult.empty());
							}

							@Override
							public final void onException(Exception e) {
								// Remembering the failing URI makes the next request for the same
								// stream skip the network.
								Audio546443.this.lastBadHtml = item.uri;
								Audio546443.this.loadTask = null;
								Audio546443.this.pendingItem = null;
								// Removing the dialog and showing the toast are posted to handler,
								// so they run on the looper it was created on.
								if (Audio546443.this.handler != null) {
									Audio546443.this.handler.post(new Runnable() {
										@Override
										public final void run() {
											Audio546443.this.removeDialog(3);
											Toast.makeText(Audio546443.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						LiveStreamMetadataTask task = new LiveStreamMetadataTask(listener);
						this.loadTask = task;
						task.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, LoadResult.empty());
					}
				} else {
					this.pendingItem = item;
					ItemLoadListener listener = new ItemLoadListener() {
						@Override
						public final void onResult(LoadResult result) {
							Audio546443.this.showTrackInfo(item, result);
						}

						@Override
						public final void onEmptyUri() {
							Audio546443.this.showTrackInfo(item, LoadResult.empty());
						}

						@Override
						public final void onException(Exception e) {
							Audio546443.this.loadTask = null;
							Audio546443.this.pendingItem = null;
							if (Audio546443.this.handler != null) {
								Audio546443.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio546443.this.removeDialog(3);
										Toast.makeText(Audio546443.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					// Assets are opened from the playlist folder when one is set: folder "audio"
					// and URI "a.mp3" give "audio/a.mp3". A missing asset clears the fetch state
					// and shows the failure toast.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						this.loadTask = assetTask;

						try {
							String folder = this.playlist != null ? this.playlist.folder : null;
							String assetName = item.uri;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}

							AssetFileDescriptor fd = this.getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							this.loadTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio546443.this.removeDialog(3);
										Toast.makeText(Audio546443.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Any other item is treated as a file and its URI passed to the file
						// metadata task.
						FileMetadataTask task = new FileMetadataTask(listener);
						this.loadTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio546443.this.removeDialog(3);
					}
				});
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either removed or pinned to the action bar with its icon.
		if (!this.shareMenuEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// The refresh item stays only for expandable playlists; progress asked for before the menu
		// existed is started now that the item is available.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the submenu entries that match the stored modes; any shuffle mode other than
		// SEQUENTIAL checks the on entry, and repeat starts from off and switches only for
		// ONE_TRACK or ALL_TRACKS.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubmenu = item.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode mode = this.getShuffleMode();
				int itemId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem shuffleItem = shuffleSubmenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubmenu = item.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatItem = repeatSubmenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent = null;
		boolean handled = false;
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries apply the mode but leave handled false, so the item is also
			// passed to the parent class.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
				break;
			// Repeat entries take effect only when a playlist is loaded.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
					handled = true;
				}
				break;
			case R.id.share:
				// Share text comes from the service's now-playing text while it is prepared, with
				// a remote item's URI appended, else from the playlist's current item, else the
				// app name. For example, a prepared remote stream gives the listening_to text
				// followed by a space and the URI.
				String toShare = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						toShare = this.getString(R.string.listening_to, new Object[]{nowPlaying});
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (toShare.length() > 0) {
							toShare = toShare + " ";
						}

						toShare = toShare + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					toShare = this.getNowPlayingText(currentItem);
				}

				if (toShare.length() == 0) {
					toShare = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.appNameId)});
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", toShare);
				this.startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
					this.startService(intent);
				}

				handled = true;
				break;
			// The list position is saved before expanding so the rebuilt list scrolls back to the
			// same row.
			case R.id.refresh:
				this.savePosition();
				this.expandPlaylist();
				getEventAction();
				this.getActivityTitleForAnalytics();
				handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			Intent intent;
			// Play hands our playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist, from the start of the track.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventAction();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else {
				RecyclerView.Adapter adapter;
				// With our playlist in the service, prev and next go to the service; otherwise
				// they only move the local current index and redraw the list.
				if (viewId == R.id.prev) {
					if (this.isPlaylistPlaying()) {
						intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (viewId == R.id.next) {
					if (this.isPlaylistPlaying()) {
						intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (viewId == R.id.indicator_shuffle) {
					Playlist.ShuffleMode shuffle = this.getShuffleMode();
					String shuffleText;
					if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffle = Playlist.ShuffleMode.SHUFFLE;
						shuffleText = this.getString(R.string.audio_shuffle_is_on);
						this.setShuffleMode(shuffle, shuffleText);
					} else {
						shuffle = Playlist.ShuffleMode.SEQUENTIAL;
						shuffleText = this.getString(R.string.audio_shuffle_is_off);
						this.setShuffleMode(shuffle, shuffleText);
					}
				} else if (viewId == R.id.indicator_repeat) {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// naming the new mode.
					Playlist.RepeatMode repeat = this.getRepeatMode();
					String repeatText;
					switch (repeat) {
						case OFF:
							repeat = Playlist.RepeatMode.ONE_TRACK;
							repeatText = this.getString(R.string.repeating_current_song);
							this.setRepeatMode(repeat, repeatText);
							break;
						case ONE_TRACK:
							repeat = Playlist.RepeatMode.ALL_TRACKS;
							repeatText = this.getString(R.string.repeating_all_songs);
							this.setRepeatMode(repeat, repeatText);
							break;
						case ALL_TRACKS:
							repeat = Playlist.RepeatMode.OFF;
							repeatText = this.getString(R.string.repeat_is_off);
							this.setRepeatMode(repeat, repeatText);
					}
				}
			}
		}

	}

	/**
	 * The group id encodes the action and the item id the playlist position; onContextItemSelected
	 * decodes both. Groups: 6 info, 1 ringtone (phones only), 2 notification, 3 alarm, 4 share.
	 * Cacheable, non-live tracks also get the download and transport entries 11-19 that fit their
	 * cache state and the player's state.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				// Without a bound cache service every item counts as NONE, so the download entries
				// are offered.
				CacheItem.CacheState cacheState = this.cacheService != null ? this.cacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (this.cacheService != null && this.cacheService.isCached(item.uri)) {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}

				// Resume, pause and stop are offered only for the current row of our playlist in
				// the service, and only the one matching its state.
				if (this.isPlaylistPlaying() && this.playlist.isCurrentIndex(position)) {
					if (this.audioService.isPaused()) {
						menu.add(15, position, 0, R.string.audio_context_menu_resume);
					} else if (this.audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (this.audioService.isPaused() || this.audioService.isPlaying()) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
				}

				menu.add(18, position, 0, R.string.audio_context_menu_start_over);
			}
		}
	}

	private boolean hasTelephony() {
		// Counts the device as having telephony when no TelephonyManager is available, and
		// otherwise when its phone type is anything but NONE.
		TelephonyManager mgr = (TelephonyManager) this.getSystemService("phone");
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist row set in onCreateContextMenu; -1 means the item did not
		// come from that menu.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.getItem(position);
				if (item != null) {
					// The fetch itself starts in onPrepareDialog for id 3, which reads
					// pendingItem.
					this.pendingItem = item;
					this.showDialog(3);
				}
			}

			return true;
		}

		Intent intent = null;
		switch (groupId) {
			case 1:
				if (this.ringtoneEnabled) {
					// On devices that need the write-settings right, it is requested first; after
					// it is granted onActivityResult continues with the storage-permission step.
					if (this.canWriteSettings()) {
						this.setAsWithPermission(1, position);
					} else {
						this.requestWriteSettings(1, position);
					}
				}
				return true;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.setAsWithPermission(2, position);
					} else {
						this.requestWriteSettings(2, position);
					}
				}
				return true;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.setAsWithPermission(3, position);
					} else {
						this.requestWriteSettings(3, position);
					}
				}
				return true;
			case 4:
				if (this.shareEnabled) {
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							String toShare = this.getNowPlayingText(item);
							if (toShare.length() == 0) {
								toShare = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.appNameId)});
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", toShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				return true;
			case 11:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Builds a PLAY PendingIntent carrying the row, playlist id, manager
						// prefix, title and a PendingIntent that reloads the saved playlist, and
						// passes it to the cache service together with the download. Each
						// PendingIntent gets a fresh IdGenerator request code so it does not match
						// an existing one with different extras.
						int notificationId = IdGenerator.next();
						Playlist cachePlaylist = this.playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev614087.app988445.audio.action.PLAY", (Uri) null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
						if (cachePlaylist != null) {
							playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_ID", cachePlaylist.id);
						}

						playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_MANAGER_PREFIX", Audio546443_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev614087.app988445.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Audio546443_PlaylistManager.createLoadIntent(this, "Audio546443_playlist.json");
						playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if (this.cacheService != null) {
							this.cacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY_INTENT", playPendingIntent);
							this.startService(downloadIntent);
						}

						getEventAction();
						this.getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(item.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				return true;
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item = this.playlist.getItem(position);
					if (item != null) {
						this.cacheService.cancelDownload(item.uri);
					}
				}
				return true;
			// Resume and play both go through playTrack, which restarts the row through the
			// service.
			case 14:
			case 15:
				this.playTrack(position);
				getEventAction();
				this.getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the row is the current one of our playlist in the
				// service.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
					this.startService(intent);
				}
				return true;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
					this.startService(intent);
				}
				return true;
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean redraw = false;
					// Start over seeks the current track of our playlist to 0 and clears its
					// stored progress; for any other row only the stored progress is cleared,
					// which needs the cache service.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(position), 0);
						}

						redraw = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(position), 0);
						redraw = true;
					}

					if (redraw) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);
					if (item != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCached(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", item.uri);
							this.startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}

	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	private void startBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Stops blinking only once the time label has been found, and leaves it visible.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0) {
			this.playTrack(position);
			getEventAction();
			this.getActivityTitleForAnalytics();
		}

	}

	/**
	 * Sets the current row, then, when the adapter has an item there and the service reference is
	 * held, hands the service our playlist and starts it at that row from the beginning.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", position);
			this.startService(intent);
			// The title view is looked up again on the next setTrackTitle.
			this.titleView = null;
			// Not yet bound: the play intent itself is used to bind, and serviceBindRequested is
			// set so onStop unbinds it; when bound, the controls refresh at once.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlayerState();
			}

		}
	}

	/**
	 * Expands the refresh action view when the menu exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending = true;
		if (this.refreshItem != null) {
			pending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}

		this.startProgressPending = pending;
	}

	private void stopRefreshProgress() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressPending = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev614087.app988445.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED install the manager's current
	 * playlist with the stored modes, adopt it into the service and rebuild the list; NOT_LOADED
	 * falls back to expanding; an ERROR with status ERROR_EXPANDING ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean autoPlay = false;
			String statusName;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;
			if ("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoPlay is true only when the service exists and either holds no playlist or
				// holds the same one, so the later audioService calls never run without a service.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
						autoPlay = false;
					} else {
						autoPlay = true;
					}
				} else {
					autoPlay = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio546443_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again right after installing it.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerState();
					if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
						autoPlay = false;
					} else {
						autoPlay = true;
					}
				} else {
					autoPlay = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager saved the expanded playlist itself, so no save is started here;
				// refresh progress ends whether or not a playlist came back.
				newPlaylist = Audio546443_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshProgress();
			} else if (!"com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev614087.app988445.Audio546443.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusName = intent.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status name is parsed with valueOf, which throws on a name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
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
	 * Receives audio service broadcasts and ignores all of them unless the service holds our
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				String text;
				int seekPosition;
				if ("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.STATE");
					intent.getIntExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
					// The state name is parsed with valueOf, so a missing or unknown name throws.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
					switch (playerState) {
						// Preparing shows the new title and the pause button with progress at
						// zero; Stopped blanks the title unless it reads no_track; Playing
						// refreshes everything, which restarts the progress poll; Paused shows
						// play and starts the blink.
						case Preparing:
							if (audioService != null) {
								Audio546443.this.setTrackTitle(audioService.getNowPlayingText());
							}

							Audio546443.this.updatePlayPauseButtons(true);
							Audio546443.this.stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							Audio546443.this.setCurrentTime("0:00");
							break;
						case Stopped:
							Audio546443.this.resetProgress();
							Audio546443.this.updatePlayPauseButtons(false);
							Audio546443.this.stopBlink();
							if (Audio546443.this.statusText != null && !Audio546443.this.statusText.equals(Audio546443.this.getString(R.string.no_track))) {
								Audio546443.this.setTrackTitle("");
							}
							break;
						case Playing:
							Audio546443.this.refreshPlayerState();
							Audio546443.this.updatePlayPauseButtons(true);
							Audio546443.this.stopBlink();
							break;
						case Paused:
							Audio546443.this.updatePlayPauseButtons(false);
							Audio546443.this.startBlink();
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so the list can reflect the new
					// state.
					RecyclerView.Adapter adapter = Audio546443.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						seekPosition = intent.getIntExtra("com.mivorio.dev614087.app988445.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						String newTime = TimeFormatter.format(seekPosition);
						Audio546443.this.setCurrentTime(newTime);
					}
				} else if ("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					text = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; a non-empty text is blanked while the service
					// is stopped and a title other than no_track is showing, matching the Stopped
					// case.
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio546443.this.statusText != null && !Audio546443.this.statusText.equals(Audio546443.this.getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = Audio546443.this.getString(R.string.no_track);
					}

					Audio546443.this.setTrackTitle(text);
				} else if (!"com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev614087.app988445.broadcast.ERROR".equals(action)) {
					// An error message is shown in place of the track title.
					text = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.ERROR_MESSAGE");
					if (text != null) {
						Audio546443.this.setTrackTitle(text);
					}
				}
			}

		}
	}

	/**
	 * Runs in the background and reads the activity's fields directly. It matches cache records
	 * against files on storage, starts queued downloads and marks the status of the playing track,
	 * then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio546443 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageReadable();
				boolean canDownload = NetworkUtils.canDownload();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// against instead of its current item.
					AudioItem nowPlaying = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int items = this.activity.playlist.size();

					// The loop checks isCancelled on each row, so cancelling in onStop stops it
					// between rows.
					for (int i = 0; i < items && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayed = item.isSameAs(nowPlaying);
							if (this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								// A flagged record whose file is gone is unflagged; an unflagged
								// DOWNLOADED record is flagged if its file exists and reset to
								// NONE if not. Unreadable storage counts as a missing file.
								if (cacheItem.flagged) {
									boolean fileIsCached = storageAvailable && this.activity.isFileCached(cacheItem.fileName);
									if (!fileIsCached) {
										this.activity.cacheService.setFlagged(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileIsCached = storageAvailable && this.activity.isFileCached(cacheItem.fileName);
									if (fileIsCached) {
										this.activity.cacheService.setFlagged(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only when downloading is allowed; PLAYING
								// or STREAMING records are set to STOPPED unless they belong to
								// the track the service plays from our playlist.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.cacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !isPlayed) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The track the service plays from our playlist is marked STREAMING or
							// PLAYING while playing, and PAUSED while paused.
							if (samePlaylist && isPlayed) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the file reconciliation runs; playback states
					// are left unchanged.
					int items = this.activity.playlist.size();

					for (int i = 0; i < items && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.flagged) {
									boolean fileIsCached = storageAvailable && this.activity.isFileCached(cacheItem.fileName);
									if (!fileIsCached) {
										this.activity.cacheService.setFlagged(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileIsCached = storageAvailable && this.activity.isFileCached(cacheItem.fileName);
									if (fileIsCached) {
										this.activity.cacheService.setFlagged(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when some record changed and the task was not cancelled.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags act; the service seeks only when it holds our playlist, but the time
			// label follows the thumb either way.
			if (fromUser && Audio546443.this.audioService != null) {
				if (Audio546443.this.isPlaylistPlaying()) {
					Audio546443.this.audioService.seekTo(progress);
				}

				Audio546443.this.setCurrentTime(TimeFormatter.format(progress));
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private class SetAsCallback implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// OK asks for storage permission with the stored type code as request code;
					// any other button clears the pending choice.
					ActivityCompat.requestPermissions(Audio546443.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio546443.this.permissionRequest);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio546443.this.permissionRequest = -1;
					Audio546443.this.permissionTrack = -1;
			}

		}
	}

	private class SetAsCancelCallback implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			Audio546443.this.permissionRequest = -1;
			Audio546443.this.permissionTrack = -1;
		}
	}

	private class WriteSettingsOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// OK opens the system write-settings screen for this package with request code
					// 50, which onActivityResult handles; any other button clears the pending
					// choice.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev614087.app988445"));
					Audio546443.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio546443.this.permissionRequest = -1;
					Audio546443.this.permissionTrack = -1;
			}

		}
	}

	private class WriteSettingsOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			Audio546443.this.permissionRequest = -1;
			Audio546443.this.permissionTrack = -1;
		}
	}

	/**
	 * Hands a newly loaded playlist to the service without disturbing playback. By the time the
	 * receiver calls this, this.playlist is already the new playlist. If the service holds the
	 * same playlist in another form, its current track is found in the new one and set current
	 * there; if it holds a different playlist, nothing is handed over.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(this.playlist)) {
					if (servicePlaylist.isSamePlaylist(newPlaylist)) {
						int currentIndex = servicePlaylist.getCurrentIndex();
						// The service's current index is kept while it still points at the item
						// the service is playing. Otherwise the item is looked up in the new
						// playlist, first by item and then by URI. For example, a track at row 3
						// that moved to row 5 is found at 5.
						if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
							AudioItem currentTrack = this.audioService.getCurrentItem();
							currentIndex = -1;
							if (currentTrack != null) {
								currentIndex = newPlaylist.indexOf(currentTrack);
								if (currentIndex == -1) {
									currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
								}
							}
						}

						if (newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					} else {
						return;
					}
				}

				AudioService.PlayerState playerState = this.audioService.getPlayerState();
				// The player state is copied across before the service switches to the new
				// instance.
				newPlaylist.playerState = playerState;
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, scrolls to the
	 * saved row, starts the cache sync, and runs the same autoplay check as onServiceConnected, so
	 * whichever of the two runs last finds both the playlist and the service.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			RecyclerView.Adapter prevAdapter = this.recyclerView.getAdapter();
			if (prevAdapter == null) {
				AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio546443);
				this.recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int fv = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(fv);
				}
			}

			this.startCacheSync();

			if (this.playlist != null && this.audioService != null) {
				boolean isPlaying;
				if (this.autoPlayTrack >= 0) {
					Playlist servicePlaylist = this.audioService.getPlaylist();
					isPlaying = this.playlist.isSamePlaylist(servicePlaylist);
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				} else if (this.autoPlayPending) {
					Playlist servicePlaylist = this.audioService.getPlaylist();
					isPlaying = this.playlist.isSamePlaylist(servicePlaylist);
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
						this.playTrack(0);
					}

					this.autoPlayPending = false;
				}
			}
		}

	}

	/**
	 * Fills the info fields for the dialog. Given title "Radio" and song "Tune", the title becomes
	 * "Radio", two line breaks, then "Tune". online 0 reads as offline. Artist, album and
	 * year are always emptied, so those sections are hidden.
	 */
	private void applyTrackInfo(AudioItem item, LoadResult info) {
		String EOL = System.getProperty("line.separator");
		String titleText;
		String statsText;
		// Only a result other than the LoadResult.empty() object, compared by reference, adds the
		// song title and stream stats.
		if (info != null && info != LoadResult.empty()) {
			if (info.getSongTitle().length() > 0) {
				titleText = item.title + EOL + EOL + info.getSongTitle();
			} else {
				titleText = item.title;
			}

			String statusLine;
			if (info.online != 0) {
				statusLine = this.getString(R.string.metadata_status_online);
			} else {
				statusLine = this.getString(R.string.metadata_status_offline);
			}

			// Stats are five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners, and bitrate.
			statsText = statusLine + EOL;
			statsText = statsText + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + EOL;
			statsText = statsText + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + EOL;
			statsText = statsText + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + EOL;
			statsText = statsText + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
		} else {
			titleText = item.title;
			statsText = "";
		}

		this.infoTitle = titleText;
		this.infoShoutcast = statsText;
		this.infoArtist = "";
		this.infoAlbum = "";
		this.infoYear = "";
		this.infoDescription = item.description;
	}

	/**
	 * Runs the cache sync once both the playlist and the cache service are there.
	 */
	private void startCacheSync() {
		if (this.playlist != null && this.cacheService != null) {
			this.syncTask = new Audio546443.CacheSyncTask();
			this.syncTask.activity = this;
			this.syncTask.execute();
		}
	}

	/**
	 * The given name is resolved to a path by the cache service and checked on disk; null or empty
	 * names and a missing cache service give false.
	 */
	private boolean isFileCached(String uri) {
		boolean isCached = false;
		if (this.cacheService != null && uri != null && uri.length() > 0) {
			String filePath = this.cacheService.getCachedPath(uri);
			File cachedFile = new File(filePath);
			isCached = cachedFile.exists();
		}

		return isCached;
	}

	/**
	 * False for null and for the URI whose fetch failed last.
	 */
	private boolean isNewHtml(String itemUrl) {
		return itemUrl != null && !itemUrl.equals(this.lastBadHtml);
	}

	/**
	 * Called from the metadata task callbacks. It clears the fetch state at once, then on the
	 * handler's looper removes the progress dialog, fills the info fields, resets the scroll and
	 * shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info) {
		this.loadTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio546443.this.removeDialog(3);
					Audio546443.this.applyTrackInfo(item, info);
					Audio546443.this.scrollY = 0;
					Audio546443.this.showingTrackInfo = true;
					Audio546443.this.showDialog(2);
					Audio546443.this.isNewHtml(item.uri);
				}
			});
		}

	}
}
