/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls, backed by a bound AudioService for playback and a bound
 * AudioCacheService for downloads. The playlist is either built in place from four resource arrays
 * or, when expandable, loaded, expanded and saved by Audio546585_PlaylistManager. The manager
 * hands its result back through a static slot and a local broadcast, which PlaylistManagerReceiver
 * adopts and passes on to the service. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters them again. Shuffle and repeat modes live in shared
 * preferences and are mirrored onto both playlists and the indicator icons, while a per-track
 * context menu and CacheSyncTask handle sound settings, sharing, track info and download state.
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

public class Audio546585 extends MivorioActivity
        implements View.OnClickListener,
                    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean verbose;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity's theme matches
     * "material".
     */
    private static ThemeChecker parentChecker;
    static {
        verbose = true;
        parentChecker = new ThemeChecker();
    }

    /**
     * Last toolbar swatch color received in onToolbarSwatchReady, where -1 is ignored; it is
     * painted as the music controls background.
     */
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared against the no_track string to decide whether service text may
     * replace it.
     */
    private String statusText;
    /**
     * Obtained from the binder in playerConnection.onServiceConnected and dropped in onDestroy;
     * null until the first connection, so uses sit behind a null check, behind
     * isPlayingThisPlaylist, or behind a flag derived from one.
     */
    private AudioService audioService;
    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again on connection; onStop unbinds
     * cacheConnection only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate, before onStart needs it to register the three receivers for in-process
     * broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync is tracked: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View infoDialogView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved across recreation and
     * reapplied after layout when the description is shown; every fresh lookup resets it to 0.
     */
    int infoScrollY;
    /**
     * Contents of info dialog 2, filled either by showTrackInfo for live streams or by the
     * on-demand lookup callback. They are saved in onSaveInstanceState and restored in onCreate so
     * a recreated dialog shows the same text; a null or empty value hides its section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info lookup runs while progress dialog 3 is up. Saved as a parcelable so that
     * after recreation onPrepareDialog(3) starts the lookup again; cleared when the lookup ends,
     * fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * URL of the last live stream whose lookup returned nothing; hasNewHtml skips the network
     * lookup for that URL and the dialog opens with empty info at once. Saved under LastBad7Html
     * and written from the lookup callback.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Audio546585_PlaylistManager (load, expand, save) instead
     * of being built directly in onCreate; onRestart and onStop only act on the manager when it is
     * set.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and onServiceConnected play track 0 once both the playlist
     * and the service exist, then clear it; onCreate starts it as false.
     */
    private boolean playFirstOnLoad;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only while onCreateOptionsMenu keeps it because refreshNeeded is
     * set; its expanded action view serves as the progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should show once the menu exists; set by updateRefreshItem
     * when the item is not created yet and saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while info dialog 2 is meant to be open; cleared by its OK button or by cancelling.
     * When set at creation, onCreate asks loadPlaylist for max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Current playlist. onServiceConnected may replace it with the service's own instance when
     * both are the same playlist, so later index changes are then shared with the service.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppNames.getNameId; used to fetch the app name for the
     * fallback share text.
     */
    int themeIndex = -1;
    /**
     * Carries a sound-setting request across permission dialogs and the system settings screen:
     * the request code (1 ringtone, 2 notification, 3 alarm, matching the context menu groups)
     * and, in pendingRingtoneType, the track position. Both are -1 when nothing is pending and are
     * reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated mode taps replace its text rather than
     * queue new toasts.
     */
    private Toast toast = null;
    /**
     * Tint colors for the player controls; applyColorScheme replaces them at the end of onCreate
     * and again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected; either flag means
     * onStop must unbind, and onStart binds only while both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked both when building the track context menu and when handling its
     * items.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-state blink, flipped on every blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables change dialogs and views
     * on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track position from the AutoPlayTrack extra, read only on first creation; it is played once
     * the playlist and service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio" .toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeChecker with the theme name "material".
        return parentChecker.checkTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546585_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, then picks one of
     * three playlist paths: load through the manager, build in place, or wait for a manager job
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio546585_activity_title);
        // Inflates music_controls in place of the stub; an inflated id of -1 (View.NO_ID) lets the
        // inflated root keep the id set in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields so updatePlayControls can toggle them later; every control
        // sends its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // A vertical LinearLayoutManager lays out the rows and also reports the visible position
        // that savePlaylistState stores.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppNames.getNameId(this);
        }
        boolean restoringTrackInfo;
        // On recreation, restore the dialog contents, status text and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still in progress also counts as restoring track info, which makes the
            // playlist load below use max age 0.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title before any service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreating the activity does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // With the manager idle, the track resources decide whether the playlist needs expanding.
        if (!Audio546585_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546585_track_types,
                    R.array.Audio546585_track_files);
            // Expandable playlists are loaded from the saved JSON through the manager, with max
            // age 86400000 ms (one day) normally and 0 while track info is showing or being
            // restored; the answer arrives in PlaylistManagerReceiver.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Plain playlists are built at once from the file, title, description and type
                // arrays, given the stored shuffle and repeat modes and the class name as id, and
                // shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.title = "Audio546585/playlist_988445_614087_546585";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio546585_track_files,
                        R.array.Audio546585_track_titles,
                        R.array.Audio546585_track_descriptions,
                        R.array.Audio546585_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Manager already busy: only a fresh start computes the flags here, since a recreation
            // restored them from the bundle. Refresh progress shows if an expansion is under way,
            // and the result arrives by broadcast.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio546585_track_types,
                        R.array.Audio546585_track_files);
            }
            if (Audio546585_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorScheme to derive the colors from the toolbar theme.
        applyColorScheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    /**
     * Stores scroll position and player state on every pause, so refreshPlaylistView can scroll
     * back after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Writes the first fully visible row, plus the playlist's player state and current track, to
     * the activity's private preferences, not the shared file from getPrefs. refreshPlaylistView
     * reads listIndex back to scroll the list.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, as with an empty list; 0 is stored instead.
        if (firstPosition == -1) {
            firstPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
    }

    /**
     * On return from the background, an expandable playlist follows the manager's recorded status:
     * an expanded one is expanded again and a saved one is reloaded with a one-day max age; any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio546585_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the three receivers
     * and forgets views that later calls look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio546585_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending also holds the connection, so it is released as well and both flags
        // reset.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so the next refreshPlayerUi and setTrackTitle look the views up again;
        // progressTicker also stops rescheduling while seekBar is null.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Saves what onCreate restores, under the same key names, including "LastBad7Html" and
     * "GettingTrackInfo".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running info lookup, forgets the pending item and the service reference, and stops
     * the blink timer before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
     * only while refreshNeeded holds, and if progress was asked for before the menu existed
     * (progressWhenReady), it is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. Example: a stored REPEAT_MODE of
     * ONE_TRACK checks repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS checks
     * repeat_mode_off; shuffle checks shuffle_mode_off only for SEQUENTIAL.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items marked handled; every other item, the two shuffle entries included,
     * returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Keeps the scroll position, then starts a manager expansion whose result arrives
                // as PLAYLIST_EXPANDED.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text, in order of preference: the service's now-playing text when it has a
                // prepared track, leaving out the no_track placeholder and adding the URI for a
                // remote item; otherwise the playlist's current item; otherwise "listening to" the
                // app name.
                String desc = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (desc.length() > 0) {
                                desc += " ";
                            }
                            desc += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        desc = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Sends the service its own stop action; the item counts as handled even with no
            // service bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Routes every control button. Playback commands go to the service as intents built from the
     * action names it reports, while the shuffle and repeat indicators only change modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                // Hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist, from position 0 with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves; otherwise only the local
                // selection moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: service, local playlist, indicator icon and the
     * REPEAT_MODE preference that getRepeatMode reads. A null or empty message, as passed from the
     * options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorToUse;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorToUse = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A remote
     * item appends its URI after a space. With no title, the URI alone is used. The result is
     * wrapped in the "listening to" string, and is empty when there is nothing to wrap.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses in album, artist, year order, joined by ", ". Example:
                // artist "B" and year "1999" without an album give "Song (B, 1999)"; with none of
                // them the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = item.title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = item.title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // An item without a title falls back to its URI; with neither, the result stays
                // empty.
                nowPlaying = item.uri;
            }
        }
        // Only non-empty text is wrapped, so callers can test for an empty result and pick their
        // own fallback.
        if (nowPlaying.length() > 0)
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Negative positions, such as -1 for a row without an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action and its item id
     * is the row position, which onContextItemSelected decodes; nothing is added for an index the
     * playlist rejects.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        String title;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    title = item.title;
                    menu.setHeaderTitle(title);
                    // Group 6 opens track info and needs the item itself, so it is added only when
                    // one exists.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony; the notification, alarm and share
                // entries depend only on their flags.
                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Download entries follow the track's cache state; the player entries show for the
                // service's current track of this playlist.
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // Cached and downloading states come from the cache service; while it is
                    // unbound the item counts as neither, so the two download entries appear.
                    boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                    CacheItem.CacheState cacheState = audioCacheService != null
                            ? audioCacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
                    boolean downloading = cacheState == CacheItem.CacheState.QUEUED
                            || cacheState == CacheItem.CacheState.DOWNLOADING;
                    if (!cached && !downloading) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (cached) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    // Resume, pause and stop appear only for the service's current track of this
                    // playlist, according to its play state; isPlayingThisPlaylist also guarantees
                    // audioService is non-null here.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        if (audioService.isPaused()) {
                            menu.add(15, position, 0, R.string.audio_context_menu_resume);
                        }
                        if (audioService.isPlaying()) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                    }
                    // Start over is offered for every cacheable track that is not a live stream.
                    menu.add(18, position, 0, R.string.audio_context_menu_start_over);
                }
            }
        }
    }

    /**
     * Decodes the group id (action) and item id (row position) set by onCreateContextMenu. Items
     * with id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        Intent intent = null;
        switch (type) {
            // Groups 1 to 3 share one chain: on API 23 and later the app must first be allowed to
            // write system settings, then storage permission is checked, then the sound is set.
            // The group number serves as the request code at every step.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    String text;
                    // Same text rules as the options menu share, applied to the pressed row's
                    // item.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Stores the item and shows progress dialog 3; onPrepareDialog(3) starts the actual
            // lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {    // download, then play
                // Download, then play: a PLAY intent for AudioService carries the row, playlist
                // id, manager action prefix, title and a pending intent that loads the playlist
                // JSON, and is handed over as a PendingIntent together with the download request.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, since PendingIntents that
                        // differ only in extras would otherwise match an existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev614087.app988445.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio546585_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app988445.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio546585_PlaylistManager.createLoadIntent(this, "Audio546585_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // Bound: the service is called directly. Unbound: it is started with a
                            // DOWNLOAD intent carrying the URI, AUTOPLAY true and the pending play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        pendingPlay);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            // Leaves the switch to the common end of the method; the toast below
                            // is reached only when no PendingIntent could be made.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12: {    // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Same split without autoplay: a direct call when bound, otherwise a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent(
                                "com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {    // cancel download
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // The play-cached entry and resume both just play the row.
            case 14:
            case 15: {    // play
                playTrack(position);
                break;
            }
            case 16: {    // pause
                // Pause and stop act only on the service's current track of this playlist, and
                // turn auto-resume off first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            case 17: {    // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            // Start over: for the playing track, seek to 0 and reset its stored progress; for any
            // other track only reset its stored progress, which needs the cache service. Rows are
            // redrawn when either happened.
            case 18: {    // rewind
                boolean notify = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the downloaded file: a direct call when bound, otherwise a DELETE intent to
            // the cache service.
            case 19: {    // delete cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent(
                                "com.mivorio.dev614087.app988445.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Second step of the sound chain. Records the request, then asks for WRITE_EXTERNAL_STORAGE if
     * it is missing, through an explanation dialog when the system advises one; the answer arrives
     * in onRequestPermissionsResult under the same request code. With the permission already held,
     * the sound is set at once.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                Audio546585.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio546585.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesno;
                yesno = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK continues with the system request; any other button drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissionsArray = new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                ActivityCompat.requestPermissions(
                                        Audio546585.this,
                                        permissionsArray,
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, yesno, oncancel);
            } else {
                String[] permissionsArray = new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(
                        Audio546585.this,
                        permissionsArray,
                        requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; the
            // pending state is cleared after the attempt.
            switch (requestCode) {
                case 1: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Reports telephony unless TelephonyManager says PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Final step of the chain: checks mounted external storage, a valid row and a non-live item,
     * then passes the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. Each failed check shows a toast instead.
     */
    private void startSetRingtone(int position, int ringtone) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone also needs telephony; notification and alarm sounds do not.
                        if (hasPhoneService() || ringtone != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                            ringtoneService.putExtra(
                                    "com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            String folder = playlist.folder;
                            ringtoneService.putExtra(
                                    "com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_FOLDER",
                                    folder);
                            ringtoneService.putExtra(
                                    "com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_TYPE",
                                    ringtone);
                            startService(ringtoneService);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three handled types.
     */
    private String getSoundTypeName(int ringtone) {
        int ringtoneNameRes;
        switch (ringtone) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneNameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtone);
        }
        String ringtoneName = getString(ringtoneNameRes);
        return ringtoneName;
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the spinner shown during a lookup. Both are
     * managed dialogs, so their content is filled in onPrepareDialog each time they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                infoDialogView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoDialogView)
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
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling the spinner stops the lookup, forgets the item and removes
                        // the dialog; with no task recorded nothing happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs before each show. For 2 it fills the info view from the info fields; for 3 it starts
     * the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Skipped unless the info state is set and the view exists.
                if (!showingTrackInfo) {
                    break;
                } else if (infoDialogView == null) {
                    break;
                }
                TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (infoTitle != null && infoTitle.length() > 0) {
                        text = infoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                // Artist, album, year, infoShoutcast and description each have a heading, a
                // divider line and a text view, shown together when the value is non-empty and all
                // hidden otherwise.
                View view;
                view = infoDialogView.findViewById(R.id.artist_heading);
                View lineView = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = infoDialogView.findViewById(R.id.album_heading);
                lineView = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);

                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoDialogView.findViewById(R.id.year_heading);
                lineView = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoDialogView.findViewById(R.id.shoutcast_heading);
                lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoDialogView.findViewById(R.id.description_heading);
                lineView = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so the saved offset is applied after the new text has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                // Local copy, so the callbacks below keep the item after pendingItem is cleared.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams: the stream URL is queried unless it is the one that last gave
                    // no data, in which case the dialog opens with empty info right away.
                    if (item.type.isLiveStream()) {    // live stream
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            ItemInfoHandler oninfo = new ItemInfoHandler() {
                                @Override
                                public void onResult(String title, String url, String album, String artist, String year, LoadResult result, String description, String error) {
                                    // Stream results go through onTrackInfoReady, which builds the
                                    // listener and bitrate block from the result. A failed or empty
                                    // lookup marks the URL as the last bad one, and a failure shows a
                                    // toast instead of the dialog.
                                    if (result == null || result == LoadResult.empty()) {
                                        // Marking happens before the error check, so a failed
                                        // lookup also stops later queries of the same URL.
                                        lastBadHtml = item.uri;
                                    }
                                    if (error != null) {
                                        metadataTask = null;
                                        pendingItem = null;
                                        removeDialog(3);
                                        Toast.makeText(Audio546585.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    onTrackInfoReady(item, result);
                                }
                            };
                            LiveStreamMetadataTask task = new LiveStreamMetadataTask(oninfo);
                            metadataTask = task;
                            task.execute(new String[] {item.uri});
                            return;
                        }
                        onTrackInfoReady(item, LoadResult.empty());
                        return;
                    }
                    // on-demand audio
                    pendingItem = item;
                    // On-demand tracks: the callback closes the spinner, then either toasts the
                    // error or fills the fields, with the title falling back to the item's own, no
                    // infoShoutcast block and the item's description, and opens dialog 2.
                    ItemInfoHandler oninfo = new ItemInfoHandler() {
                        @Override
                        public void onResult(String title, String url, String album, String artist, String year, LoadResult result, String description, String error) {
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            if (error != null) {
                                Toast.makeText(Audio546585.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                return;
                            }
                            infoTitle = title != null && title.length() > 0 ? title : item.title;
                            infoAlbum = album;
                            infoArtist = artist;
                            infoYear = year;
                            infoShoutcast = "";
                            infoDescription = item.description;
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened by path inside the playlist folder. Example: folder
                    // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder uses the
                    // URI alone.
                    if (item.isAsset()) {
                        AssetMetadataTask amt = new AssetMetadataTask(oninfo);
                        metadataTask = amt;
                        try {
                            String filename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String filePath;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filePath = assetFolder + "/" + filename;
                            } else {
                                filePath = filename;
                            }
                            amt.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoReady(item, LoadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is read by FileMetadataTask from its URI.
                    FileMetadataTask task = new FileMetadataTask(oninfo);
                    metadataTask = task;
                    task.execute(new String[] {item.uri});
                    return;
                }
                // With no item to look up, the spinner is removed on a later pass of the message
                // loop rather than inside this prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, so a null URL skips the lookup.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then on the main thread swaps the spinner for info dialog
     * 2, filled by showTrackInfo with its scroll reset.
     */
    private void onTrackInfoReady(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a live stream, emptying album, artist and year first. With
     * metadata, the title becomes the item title, a blank line and the song title (or just the
     * item title when the song title is empty), and infoShoutcast gets a status line, then
     * listener counts and bitrate, one per line. Without metadata only the item title and
     * description remain.
     */
    private void showTrackInfo(AudioItem item, LoadResult info) {
        infoAlbum = "";
        infoArtist = "";
        infoYear = "";
        StringBuilder sb;

        String newLine = System.getProperty("line.separator");

        boolean hasMetadata = info != null && info != LoadResult.empty();
        if (hasMetadata) {
            String title = info.getSongTitle();
            if (title.length() > 0) {
                title = item.title + newLine + newLine + info.getSongTitle();
            } else {
                title = item.title;
            }
            infoTitle = title;
            sb = new StringBuilder();
            // A nonzero online value selects the online text; 0 selects offline.
            String status = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            sb.append(status).append(newLine);
            String str;
            str = getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners);
            sb.append(str).append(newLine);

            str = getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners);
            sb.append(str).append(newLine);

            str = getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners);
            sb.append(str).append(newLine);

            str = getString(
                    R.string.metadata_bitrate,
                    info.bitrate);
            sb.append(str);
            infoShoutcast = sb.toString();
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        infoDescription = item.description;
    }

    /**
     * Writing system settings needs a user grant only from API 23 (M) on; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of the chain on API 23 and later: records the request and, on OK, opens the
     * system write-settings screen for this package with request code 50, where onActivityResult
     * picks the chain up again.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesno = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent gotoSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        gotoSettings.setData(Uri.parse("package:com.mivorio.dev614087.app988445"));
                        startActivityForResult(gotoSettings, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, yesno, oncancel);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener yesno,
            final DialogInterface.OnCancelListener oncancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesno)
                .setNegativeButton(android.R.string.cancel, yesno)
                .setOnCancelListener(oncancel)
                .create()
                .show();
    }

    /**
     * Result of the storage request. Codes 1 to 3 set the matching sound for the stored row when
     * the first result is granted; a denial or an empty result does nothing. The pending request
     * is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Return from the write-settings screen (request 50): if the grant now holds and a request is
     * pending, the chain continues with the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the player and cache services once, registers the service, ringtone and
     * playlist-manager receivers with the local broadcast manager, and draws the controls from
     * whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a later onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent bind = new Intent(
                    "com.mivorio.dev614087.app988445.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The bind intent carries the START action and player type 0; the cache binding shares
            // this gate but records its own success in cacheBound.
            bind.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
            bindService(bind, playerConnection, Context.BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app988445.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app988445.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state; onServiceConnected redraws once
        // it arrives.
        refreshPlayerUi();
    }

    /**
     * A swatch of -1 means none; otherwise it becomes the controls' background. Colors are
     * recomputed either way from the toolbar text color.
     */
    @Override
    protected void onToolbarSwatchReady(
            int swatchColor,
            int toolBarTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyColorScheme(toolBarTextColor);
    }

    /**
     * Sets primaryColor from the given toolbar text color, or from the toolbar theme when -1 is
     * passed, keeping the previous value if the theme attribute is absent. Transport buttons,
     * title and times then take the primary color and the two mode indicators the accent.
     */
    private void applyColorScheme(int toolBarTextColor) {
        // If default text color was specified, calculate a primary color
        // from the theme.
        if (toolBarTextColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(
                    this,
                    R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                toolBarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(
                        this,
                        toolbarThemeRes));
                primaryColor = toolBarTextColor;
            }
        } else {
            primaryColor = toolBarTextColor;
        }

        // Default accent color is the same as primary.
        accentColor = primaryColor;

        // Now try to get a different accent color from
        // the theme.
        int toolbarThemeRes = ThemeUtils.resolveResourceId(
                this,
                R.attr.toolbar_theme);

        if (toolbarThemeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.obtainStyle(this, toolbarThemeRes),
                    primaryColor);
        }

        ImageView playx = (ImageView) findViewById(R.id.play);
        if (playx != null) {
            playx.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playx = (ImageView) findViewById(R.id.pause);
        if (playx != null) {
            playx.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textx = (TextView) findViewById(R.id.track_title);
        if (textx != null) {
            textx.setTextColor(primaryColor);
        }
        textx = (TextView) findViewById(R.id.time_current);
        if (textx != null) {
            textx.setTextColor(primaryColor);
        }
        ImageView buttonx = (ImageView) findViewById(R.id.prev);
        if (buttonx != null) {
            buttonx.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonx = (ImageView) findViewById(R.id.next);
        if (buttonx != null) {
            buttonx.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgx = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgx != null) {
            imgx.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgx = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgx != null) {
            imgx.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textx = (TextView) findViewById(R.id.time_total);
        if (textx != null) {
            textx.setTextColor(primaryColor);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's, updates the icon, stores
     * PLAYLIST_MODE for getShuffleMode and toasts a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is left alone when it already has the local list's order, as
                // when both are the same object just shuffled above; otherwise, or with no local
                // playlist, it gets its own shuffle.
                boolean shuffle = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
                if (shuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable in the primary color; SEQUENTIAL resets the drawable in
     * the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorToUse;
            switch (newMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = accentColor;
                    break;
                case SHUFFLE:
                    colorToUse = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Syncs both indicators with the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Asks the manager to rebuild the playlist from the track resources. A playlist with title,
     * modes and class-name id but no tracks goes into the manager's static slot first; the EXPAND
     * intent then names the four resource arrays and the JSON file and asks for a save afterwards.
     * The result arrives as PLAYLIST_EXPANDED, with refresh progress shown meanwhile.
     */
    private void expandPlaylist() {
        Intent startLoad = new Intent(
                "com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio546585_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.title = "Audio546585/playlist_988445_614087_546585";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio546585_PlaylistManager.setCurrentPlaylist(builder.build());
        startLoad.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546585_track_files);
        startLoad.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546585_track_titles);
        startLoad.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546585_track_descriptions);
        startLoad.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546585_track_types);
        startLoad.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546585_playlist.json");
        startLoad.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startLoad);

        updateRefreshItem();
    }

    /**
     * Attaches or updates the adapter, starts a cache sync, restores the saved scroll row, then
     * handles a pending auto-play once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as context and as click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio546585));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaylistState, or the top when none was
            // stored.
            int firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }

        // Auto-play needs both a playlist and a bound service; otherwise onServiceConnected
        // handles it later.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays only if the service is stopped, or paused on another playlist, since || binds
            // looser than &&. Example: paused on this playlist, nothing starts.
            if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                playTrack(autoPlayTrack);
            }
            // The request is consumed whether or not it played.
            autoPlayTrack = -1;
        } else {
            if (!playFirstOnLoad) {
                return;
            }
            boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                playTrack(0);
            }
        }
        playFirstOnLoad = false;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place. If the
     * service's list does not match, it must still be the same playlist or the service is left
     * untouched. The player state is copied across, and with no service playlist the new one is
     * given as is.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the service's
                    // current item; otherwise that item is searched in the new list by identity,
                    // then by URI, and -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Turns manager broadcasts into UI and service updates. LOADED and EXPANDED adopt the
     * manager's current playlist with the stored modes, NOT_LOADED starts an expansion instead,
     * and only an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service keeps
                // following this activity only if it had no playlist or the same one, and an
                // unbound service gets no hand-over.
                boolean audioPlaylistHandled = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioPlaylistHandled = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded list is saved again here; an expanded one is saved by the manager
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (audioPlaylistHandled) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    // Resumes the paused blink if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlaylistHandled = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioPlaylistHandled = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    if (audioPlaylistHandled) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when the manager's slot held no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows refresh progress by expanding the item's action view; before the menu exists,
     * progressWhenReady remembers to do it in onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes the playlist in the manager's static slot, then sends SAVE with the JSON file
     * name.
     */
    private void savePlaylist() {
        Intent startLoad = new Intent(
                "com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.action.SAVE",
                null,
                Audio546585.this,
                Audio546585_PlaylistManager.class);
        startLoad.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546585_playlist.json");
        Audio546585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startLoad);
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file that keeps the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app988445.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws for a stored name that is no
     * ShuffleMode. The playlist and service fallbacks apply only when no preferences object comes
     * back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws for a stored name that is no
     * RepeatMode. The playlist and service fallbacks apply only when no preferences object comes
     * back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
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
     * Redraws the player controls. When the service holds this playlist it enables seeking, sets
     * range, title and times from the service, starts the ticker while playing and installs the
     * drag listener; otherwise everything returns to the idle look with the no_track title.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // Service text replaces the title only when none is set or the placeholder shows,
                // so other text such as an ERROR message stays; before the title view is found it
                // is always set.
                if (titleView != null) {
                    if (statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else {
                        if (statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }
                } else {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String currentTime;
                // -1 from the service means no position and is shown as 0:00; the total time below
                // follows the same rule.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                String totalTime;
                int totalTimeMs = audioService.getDuration();
                if (totalTimeMs != -1) {
                    totalTime = TimeFormatter.format(totalTimeMs);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);
                // The ticker then refreshes progress every 1000 ms for as long as the service
                // keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by code also reaches this listener with
                    // fromUser false and is ignored.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            boolean playing = audioService.isPlaying();
            updatePlayControls(playing);
        } else {
            // Idle look: no seeking, zero times, placeholder title, no blink, and rows redrawn
            // without a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, pause only while playing this playlist.
     */
    private void updatePlayControls(boolean playing) {
        // only show the pause button while this playlist is playing
        if (!playing || !isPlayingThisPlaylist()) {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this activity, whatever its play
     * state; false while unbound or without a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                return playlist.isSamePlaylist(svcPlaylist);
            }
        }
        return false;
    }

    /**
     * True when the cache service is bound and a file exists at the cached path for a non-empty
     * name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking and makes the time visible again, since a tick may have left it hidden; acts
     * only once the time view is known.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the text even when the view is missing, so saved state and the placeholder checks
     * still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls, ignoring all of them while the service is
     * unbound or holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // On stop a real title is blanked; the placeholder stays.
                        resetProgress();
                        updatePlayControls(false);
                        resetBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayControls(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev614087.app988445.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; text arriving while the service is stopped
                // and a real title is shown blanks the title instead.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app988445.broadcast.ERROR".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.ERROR_MESSAGE");
                if (newText != null) {
                    setTrackTitle(newText);
                }
            }
        }
    }

    /**
     * Selects and plays a row: sets the playlist index, takes the item from the adapter and, if a
     * service object exists, hands it the playlist and sends the play action for that row.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Without an adapter or item nothing is sent, though the playlist index has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", track);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // Reached when the connection dropped but the service object is still known: it binds
            // again with the play intent and leaves the redraw to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player connection: takes the service from the binder, redraws, then reconciles playlists and
     * runs any pending auto-play before syncing the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may return null, and the checks below tolerate that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // A service already holding this playlist with tracks lends its instance to the
            // activity and adapter; an empty or missing service playlist is replaced by ours.
            if (playlist != null && audioService != null) {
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
                if (autoPlayTrack >= 0) {
                    // Same rule as in refreshPlaylistView: play if stopped, or if paused on
                    // another playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            updateModeIcons();
        }

        // Only the bound flag changes; audioService stays set until a new connection or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection: passes the two cache file names to the service and starts a sync, since
     * the playlist may already be there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio546585_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService itself stays set; only the bound flag and the pending request are
            // dropped.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible to mark the paused
     * state; ticks do nothing until the view is found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time once per second while the service plays; rescheduling stops
     * when playback stops or when onStop nulls seekBar.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPositionMs = audioService.getCurrentPosition();
                if (currentPositionMs != -1) {
                    seekBar.setProgress(currentPositionMs);
                    setCurrentTime(TimeFormatter.format(currentPositionMs));
                } else {
                    // A -1 position is clamped to 0 by the seek bar and shown as 0:00.
                    seekBar.setProgress(currentPositionMs);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge as the allowed age in
     * milliseconds; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent startLoad = new Intent(
                "com.mivorio.dev614087.app988445.Audio546585.PlaylistManager.action.LOAD",
                null,
                Audio546585.this,
                Audio546585_PlaylistManager.class);
        startLoad.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546585_playlist.json");
        startLoad.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startLoad);
    }

    /**
     * Starts a new cache sync once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // The previous sync is cancelled so only the newest one redraws rows.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with playback, on a background thread. It reads the activity's fields directly and returns
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio546585 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when the playlist or cache service is missing, so nothing is redrawn.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageReadable();
                boolean canDownload = NetworkUtils.canDownload();
                String uri;
                int count;
                int i;
                // With the service bound, playing state is synced too; the active item is the
                // service's current one only when it holds this playlist, else an empty item that
                // matches nothing.
                if (activity.audioService != null) {
                    AudioItem active;
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (thisPlaylist) {
                        active = activity.audioService.getCurrentItem();
                    } else {
                        active = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isActive = item.isSameAs(active);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Flagged records whose file is missing or storage unreadable lose
                                // the flag; downloaded unflagged records gain the flag when the
                                // file exists and fall back to NONE otherwise.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the record fetched before the updates above. Queued
                                // items are sent to download again when downloading is allowed;
                                // PLAYING or STREAMING records that are no longer the active item
                                // become STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !isActive)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused.
                            if (thisPlaylist && isActive) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(uri, status);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; both loops stop early once the
                    // task is cancelled.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Redraws rows only for a sync that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boxedResult = (Boolean) result;
            if (!isCancelled()) {
                if (boxedResult.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
