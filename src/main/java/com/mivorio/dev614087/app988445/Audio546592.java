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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The adapter reports row taps through onItemClick and long presses through
 * onCreateContextMenu(menu, index), and the activity itself listens for clicks on every control in
 * the music bar.
 */
public class Audio546592 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean enabled = true;

  /**
   * One ThemeChecker is shared by all instances; isParentReachable asks it whether this activity
   * runs under the "material" theme.
   */
  private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private Playlist playlist;

  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private SeekBar seekBar;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private String statusText;
  private View trackInfoView;

  /**
   * Set in audioServiceConnection.onServiceConnected and cleared in onDestroy; it is null until
   * the first connection, so every use checks it or goes through isCurrentPlaylist.
   */
  private AudioService audioService;

  /**
   * Set by updateRefreshMenu when the refresh menu item does not exist yet; onCreateOptionsMenu
   * reads it and starts the progress once the item is there. It is saved in the instance state so
   * a rotation keeps a pending progress.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only for playlists that go
   * through the playlist manager.
   */
  private boolean needRefreshAction;

  /**
   * True when the track arrays need the playlist manager; onRestart and onStop use it to decide
   * whether to reload, re-expand or save the playlist file.
   */
  private boolean playlistExpandable;
  private boolean activityPaused;

  private MenuItem refreshMenuItem;

  private Toast toast = null;

  private boolean shareMenuEnabled = true;
  private boolean shareEnabled = true;

  private boolean notificationEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean alarmEnabled = true;

  /**
   * Filled only while the cache service is connected; the context menu and CacheSyncTask treat
   * null as "cache state unknown".
   */
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Phase of the blink: true means the next timer tick makes the current-time view visible.
   */
  private boolean blinkVisible = false;

  /**
   * Everything from here to trackInfoDescription feeds dialog 2 and is written to the saved
   * instance state, so the dialog comes back with the same text and scroll after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Uri of the last live stream whose metadata lookup failed or came back empty; hasNewHtml
   * returns false for it, so the same stream is not queried again. It is written from the metadata
   * callback.
   */
  volatile String lastBadHtml;
  /**
   * Item whose info is being fetched for dialog 3; it is saved as a Parcelable so the fetch can
   * restart after recreation, and it is cleared once showTrackInfo runs.
   */
  AudioItem pendingItem;
  MetadataTask pendingTask;
  private AudioCacheApi pendingCacheTask;

  private boolean autoPlayPending;

  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
   * once by refreshList or the service connection, whichever sees both a playlist and a bound
   * service first.
   */
  private int autoPlayTrack = -1;
  /**
   * Together with pendingPermissionType this remembers the system-sound request across the
   * settings screen and permission dialogs: the request is 1 ringtone, 2 notification or 3 alarm,
   * the type holds the track index, and -1 in either means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionType = -1;

  /**
   * -1 until onCreate fills it from AppNames.getNameId; the share paths pass it to
   * AppNames.getName for the fallback text.
   */
  int themeColor = -1;

  private PlayerType streamType = PlayerType.STREAM;

  /**
   * serviceBinding is set as soon as bindService is called and serviceBound only when the
   * connection arrives; onStart checks both so a second start before the connection does not bind
   * again, and onStop unbinds if either is set.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  /**
   * Takes the return value of bindService, so it is true from the call onward, before the
   * connection exists.
   */
  private boolean cacheBound;

  // toggles the current time view to make it blink while paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        // The phase flips after it is applied, so consecutive ticks alternate: a tick with
        // blinkVisible false hides the view and sets it true, and the next tick shows it again.
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created with the activity on its thread; metadata callbacks and error paths post UI work
   * through it.
   */
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display at creation time, or -1 when no display was returned.
   */
  private int displayRotation = -1;

  /**
   * At most one sync runs per start: startCacheSync only creates a task while this is null, and
   * the field is cleared only in onStop.
   */
  private Audio546592.CacheSyncTask cacheSyncTask;

  /**
   * Both colours start at the same default and are replaced by applyColorTheme; lightThemeColor
   * tints the main controls and active modes, accentColor tints inactive mode indicators.
   */
  private int lightThemeColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  private int toolbarColor;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The order matters: the control stub is inflated before any control is looked up, the recycler
   * view and layout manager exist before refreshList can run, and saved state is restored before
   * the playlist path is chosen, because that path reads showingTrackInfo and the pending item.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio546592_activity_title);

    // inflate the music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      // inflate returns the inflated view; when nothing comes back the stub is hidden so no empty
      // space is left.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
    // later; the other buttons only need their listener.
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

    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }

    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }

    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    // set up a fixed size recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The rows do not change the recycler view's own size, so it can skip relayout when the
    // adapter content changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppNames.getNameId(this);
    }

    // Marks a restore in the middle of the track info flow; it makes loadPlaylist use a max age of
    // 0 instead of 86400000 ms (24 hours).
    boolean fromPodcast = false;

    if (savedInstanceState != null) {

      // Resume status/description info if it was visible
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      fromPodcast = showingTrackInfo;
      // The key must stay identical to the one written in onSaveInstanceState, or the
      // failed-stream marker is lost on rotation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        fromPodcast = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restoring the title through setTrackTitle also refills statusText and looks up the title
      // view.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The intent is read only on a fresh start, so a rotation does not trigger the auto-play a
    // second time.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is already loading, for example after a rotation, the activity waits for
    // its broadcast instead of sending another request.
    if (!Audio546592_PlaylistManager.isLoading(this)) {

      // do we need to launch the expand service?
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio546592_track_types, R.array.Audio546592_track_files);
      if (playlistExpandable) {

        needRefreshAction = true;
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; until then playlist stays
        // null and no adapter is set.
        loadPlaylist(showingTrackInfo || fromPodcast ? 0L : 86400000L); // load playlist
      }
      else {

        // Non-expandable tracks are built here synchronously, so the list is filled before onStart
        // binds the services.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same title is built in expandPlaylist; the two must stay in step so both ways
        // produce the same playlist header.
        builder.title = "Audio546592/playlist_" + "988445" + '_' + "614087" + '_' + "546592";

        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio546592_track_files,
            R.array.Audio546592_track_titles, R.array.Audio546592_track_descriptions,
            R.array.Audio546592_track_types);

        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle and repeat come from the shared preferences, so the user's last choice is
        // applied to the new playlist.
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();

        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else { // playlist manager is loading

      // Resume playlist
      if (savedInstanceState == null) {

        // do we need to launch the expand service?
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio546592_track_types, R.array.Audio546592_track_files);

        // Only the refresh flag is recomputed; the playlist itself arrives with the manager's
        // broadcast.
        needRefreshAction = playlistExpandable;
      }

      // A running expansion shows the refresh progress; if the menu does not exist yet,
      // updateRefreshMenu defers it to onCreateOptionsMenu.
      if (Audio546592_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }

    // Volume keys adjust the music stream while this screen is in front, even when nothing is
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyColorTheme read the text colour from the toolbar theme.
    applyColorTheme(-1);
  }

  /**
   * A color of -1 means "read the toolbar theme's text colour"; if the theme attribute is missing,
   * lightThemeColor keeps its previous value. accentColor starts as lightThemeColor and is
   * replaced by the theme's accent when the attribute exists. SRC_IN keeps each icon's shape and
   * alpha but replaces its colour.
   */
  private void applyColorTheme(int color) {

    if (color == -1) {
      int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {

        color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeAttr));

        lightThemeColor = color;
      }
    }
    else {
      lightThemeColor = color;
    }

    accentColor = lightThemeColor;

    // The theme attribute is resolved again here because the first lookup only happens when color
    // is -1.
    int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {

      accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, themeAttr), lightThemeColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(lightThemeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(lightThemeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(lightThemeColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(lightThemeColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(lightThemeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(lightThemeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(lightThemeColor);
    }
  }

  /**
   * A swatch colour of -1 leaves the control bar background unchanged, but the text colour is
   * still applied, and a textColor of -1 itself falls back to the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {

    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyColorTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The content ad group is shown a second time once the delayed ad load finishes; onCreate
   * already showed it once.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // display the adView now
    AdHelper.showInGroup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent link is offered only when the shared ThemeChecker reports the "material" theme.
    return activityHelper.checkTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play, pause and stop need the bound service and do nothing without it. Previous and next send
   * a service action only when the service already plays this playlist; otherwise they move the
   * local playlist cursor and redraw the list, and with no playlist they show an error toast.
   */
  @Override
  public void onClick(View view) {

    if (view != null) {

      int id = view.getId();

      if (id == R.id.play) {

        if (audioService != null) {
          // The local playlist is handed over first so the play intent's TRACK_INDEX refers to
          // this list; with no playlist the index falls back to 0.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          // Each command is an explicit intent: the action string comes from the service and the
          // component is the service's own class.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) { // just pause

        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {

        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {

        // isCurrentPlaylist guarantees audioService is non-null here.
        if (isCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {

        if (isCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {

        // Any mode other than SEQUENTIAL counts as on, so one tap from it switches to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {

        Playlist.RepeatMode repeatMode = getRepeatMode();

        // cycle repeat modes
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The share item is pinned to the toolbar or removed. The refresh item is kept and remembered in
   * refreshMenuItem only when needRefreshAction is set, so updateRefreshMenu can expand its action
   * view later; a progress requested before the menu existed is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      // Set these item as actionable
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshMenu();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class's three-argument overload finishes the menu without animation.
    return super.onCreateOptionsMenu(inflater, menu, false /* animate */);
  }

  /**
   * The submenu entry matching the stored mode is checked before each display; when the stored
   * mode matches no case, the "off" entries stay checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {

      int checkedId = R.id.shuffle_mode_off;
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {

        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
          checkedId = R.id.shuffle_mode_on;
        }

        item = subMenu.findItem(checkedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {

      int checkedId = R.id.repeat_mode_off;
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {

        Playlist.RepeatMode repeatMode = getRepeatMode();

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

        item = subMenu.findItem(checkedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Cases that set handled return true; the shuffle entries leave handled false, so after changing
   * the mode they also pass the item to super and return its result.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.stop:

        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:

        // This entry always shows the no_current_track toast, whatever is playing.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:

        // The scroll position and player state are saved before expanding, so refreshList can
        // restore the list position when the expanded playlist arrives.
        savePlaylistState();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      // When the service has a prepared track, its now-playing text is used, unless it is empty or
      // the no_track text, and a remote item's uri is appended; for example "Song" from a remote
      // "song.mp3" becomes the listening_to text for "Song" followed by " song.mp3". Otherwise the
      // local current item goes through buildNowPlayingText, and empty text falls back to
      // listening_to with the app name.
      case R.id.share:

        String nowPlayingText = "";
        if (audioService != null && audioService.isPrepared()) {

          // Get track title text
          String track = audioService.getNowPlayingText();
          if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, track);
          }

          // Get track uri url text
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }

            nowPlayingText += currentItem.uri;
          }
        }
        else {

          if (playlist != null) {
            // An index of -1 means the local playlist has no current track, so the share text
            // stays empty and the fallback is used.
            if (playlist.getCurrentIndex() != -1) {

              // Get track title text
              AudioItem currentItem = playlist.getCurrentItem();
              nowPlayingText = buildNowPlayingText(currentItem);
            }
          }
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, themeColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);

        handled = true;
        break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    else {
      return true;
    }
  }

  /**
   * A header-only playlist with the stored modes is placed in the manager through the static
   * setCurrentPlaylist before the EXPAND intent is sent, so the manager has it when the intent
   * arrives. The intent carries the resource array ids and the file name and asks for a save after
   * expanding; the reply is PLAYLIST_EXPANDED or an ERROR broadcast, and both hide the progress
   * shown at the end.
   */
  private void expandPlaylist() {

    // The application context is used as the intent's context, which only supplies the package for
    // the explicit component.
    Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio546592_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.title = "Audio546592/playlist_" + "988445" + '_' + "614087" + '_' + "546592";

    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    Audio546592_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546592_track_files);
    intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546592_track_titles);
    intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546592_track_descriptions);
    intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546592_track_types);
    intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546592_playlist.json");
    intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    updateRefreshMenu();
  }

  /**
   * staleMillisecs travels as the MAX_AGE_MILLISECS extra; onCreate passes 0 or 86400000 (24
   * hours) and onRestart passes 86400000. A PLAYLIST_NOT_LOADED reply makes the receiver start an
   * expansion.
   */
  private void loadPlaylist(long staleMillisecs) {

    Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.action.LOAD", null,
        this, Audio546592_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546592_playlist.json");
    intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillisecs);
    startService(intent);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, restores the list
   * position saved under "listIndex", and tries to start the cache sync. With a playlist and a
   * bound service it also runs any pending auto-play, but only when the service is stopped or
   * paused on a different playlist, so it never interrupts playback of another track or a pause of
   * this list.
   */
  private void refreshList() {

    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio546592));
    }
    else {

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // restore scroll position
    SharedPreferences prefs = getPreferences(0 /* MODE_PRIVATE */);
    if (prefs != null) {

      int listPosition = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }

    startCacheSync();

    if (playlist != null && audioService != null) {

      // Example: AutoPlayTrack 3 with a stopped service plays track 3; with the service playing,
      // nothing starts. In both cases the index is reset to -1 so the auto-play happens at most
      // once.
      if (autoPlayTrack >= 0) {

        boolean match = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {

        boolean match = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
          playTrack(0);
        }

        autoPlayPending = false;
      }
    }
  }

  /**
   * Runs the cache sync once both the playlist and the cache service are there. onStop cancels it,
   * so it runs again after a restart.
   */
  private void startCacheSync() {

    // Both the playlist and the cache service must exist, so whichever of refreshList and the
    // cache connection comes second starts the sync. Later calls in the same start cycle do
    // nothing because the field stays set after the task ends.
    if (playlist != null && audioCacheService != null && cacheSyncTask == null) {
      cacheSyncTask = new CacheSyncTask();
      // The task reads the activity's fields through owner, so it must be set before execute.
      cacheSyncTask.owner = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Binds both services at most once per start, registers the three local receivers (each only
   * when its field is null, so onStop must null them), and then draws the controls, which show the
   * idle state until the audio service connects.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again on each start, so a change made on another screen applies when
    // returning.
    streamType = PodcastPreferences.getPlayerType(this);

    // start and bind the audio service
    if (!serviceBound && !serviceBinding) {

      // Set before bindService so a repeated onStart before the connection arrives does not bind a
      // second time.
      serviceBinding = true;

      Intent intent = new Intent("com.mivorio.dev614087.app988445.audio.action.START", null, this, AudioService.class);
      // Player type 0 matches the value sent with every play intent from this screen.
      intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {

      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev614087.app988445.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {

      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev614087.app988445.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {

      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updateControls();
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (for example an empty
   * list), together with the player state name and current index; commit writes synchronously, so
   * the values are on disk before the activity goes further in its pause.
   */
  private void savePlaylistState() {

    if (layoutManager != null) {

      int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == -1) {
        listPosition = 0;
      }

      SharedPreferences prefs = getPreferences(0 /* MODE_PRIVATE */);
      if (prefs != null) {

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", listPosition);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Saving on every pause keeps the scroll position for refreshList, which restores it whenever
   * the playlist is reloaded.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistState();

    activityPaused = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    activityPaused = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys here must match those read in onCreate. The description scroll is read from the live
   * dialog only while it is showing; otherwise no scroll value is written and onCreate falls back
   * to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
   * returns before any load, SAVED reloads the file with a 24-hour max age, and any other status
   * leaves the current playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {

      AdHelper.onActivityRestart();

      PlaylistStatus status = Audio546592_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Releases everything onStart acquired. The playlist is saved unless the manager is already
   * saving, and the cache sync is cancelled and nulled so the next start runs it again. Receivers
   * are nulled so onStart re-registers them, and the title and seek bar references are dropped so
   * they are looked up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio546592_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding) {
      // A binding still in progress is unbound too, since bindService was already called for it.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(audioCacheConnection);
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

    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * The seek bar is looked up again on every call because onStop drops the reference. When the
   * service plays this playlist the bar is enabled and filled from the service, and while it is
   * playing progressUpdater is scheduled one second ahead; in every other case the controls return
   * to the idle state with the no_track title.
   */
  private void updateControls() {

    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {

      if (audioService != null && isCurrentPlaylist()) {

        seekBar.setEnabled(true);

        // check for prepared state
        if (audioService.isPrepared()) {

          seekBar.setMax(audioService.getDuration());

          // only set track title if it hasn't already been set
          if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          String timeText;

          int currentTime = audioService.getCurrentPosition();
          // The service reports -1 when no position is known, which shows as 0:00 with an empty
          // bar.
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            timeText = TimeFormatter.format(currentTime);
          }
          else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTime(timeText);

          int end = audioService.getDuration();
          timeText = end != -1 ? TimeFormatter.format(end) : "0:00";
          setTotalTime(timeText);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // seek while dragging
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
              if (audioService != null) {

                if (isCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }

                String timeText = TimeFormatter.format(progress);
                setCurrentTime(timeText);
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // no op
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // no op
          }
        };

        seekBar.setOnSeekBarChangeListener(seekListener);

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {

        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        // The rows are redrawn so they no longer reflect a track from a playlist the service is
        // not playing.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The playlist travels through the manager's static setCurrentPlaylist, so it must be set before
   * the SAVE intent starts the service.
   */
  private void savePlaylist() {

    Intent intent = new Intent("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.action.SAVE", null,
        this, Audio546592_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", "Audio546592_playlist.json");

    Audio546592_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updateModeIndicators() {

    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // hands the given playlist to the audio service, keeping its current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {

    // Without a service there is nothing to sync, and a null playlist is never handed over.
    if (audioService == null || newPlaylist == null) {
      return;
    }

    Playlist audioPlaylist = audioService.getPlaylist();
    if (audioPlaylist != null) {

      // Static setup on Playlist runs before the comparisons below use it.
      Playlist.ensureInitialized();

      // matches compares against the playlist field. Both callers have already set that field
      // to newPlaylist, so this asks whether the service already holds the very same object. The
      // current track is carried over only when it does not.
      if (!audioPlaylist.matches(playlist)) {

        // A service playing different content keeps its own playlist, and the player state is not
        // copied.
        if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }

        // When the service playlist's current index no longer points at the service's current
        // item, the item is searched in the new list, first as the same item and then by uri.
        // Example: the service plays "b.mp3" at index 1 and the new list has it at index 4, so
        // index becomes 4.
        int index = audioPlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {

          // try finding the current track in the new playlist
          AudioItem currItem = audioService.getCurrentItem();
          if (currItem != null) {
            index = newPlaylist.indexOf(currItem);
            if (index == -1) {
              index = newPlaylist.indexOfUri(currItem.uri);
            }
          }
          else {
            index = -1;
          }
        }

        // An index of -1 or one outside the new list leaves the new playlist's own current index
        // in place.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }

      // The new playlist takes the service's player state so rows and controls reflect what is
      // actually playing.
      newPlaylist.playerState = audioService.getPlayerState();
    }

    // Reached also when the service had no playlist, in which case the new list is handed over as
    // it is.
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  @Override
  public void onItemClick(int index) {

    // Negative indexes, such as a click on a row with no adapter position, are ignored.
    if (index < 0) {
      return;
    }

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id picks the action and the item id carries the track index set in
   * onCreateContextMenu. Most groups return true directly; only 11, after queueing a download, and
   * 14 and 15 break out of the switch and reach the analytics calls at the end. Unknown groups go
   * to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    AudioItem audioItem;

    final int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {

        case 1: // ringtone
          if (ringtoneEnabled) {

            // System sounds need write-settings access first; after the settings screen returns,
            // onActivityResult continues with the storage permission for the same request and
            // index.
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(1, index);
            }
            else {
              requestStoragePermission(1, index);
            }
          }
          return true;

        case 2: // notification sound
          if (notificationEnabled) {

            if (!canWriteSettings()) {
              requestWriteSettingsPermission(2, index);
            }
            else {
              requestStoragePermission(2, index);
            }
          }
          return true;

        case 3: // alarm sound
          if (alarmEnabled) {

            if (!canWriteSettings()) {
              requestWriteSettingsPermission(3, index);
            }
            else {
              requestStoragePermission(3, index);
            }
          }
          return true;

        case 4: // share
          if (shareEnabled) {

            Intent intent = null;

            if (playlist != null) {

              audioItem = playlist.getItem(index);
              if (audioItem != null) {

                String nowPlayingText = buildNowPlayingText(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, themeColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          return true;

        // The item is stored before showDialog(3), because onPrepareDialog for that dialog reads
        // pendingItem to start the metadata lookup.
        case 6: // info
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {

              pendingItem = audioItem;
              showDialog(3); // fetch the track info
            }
          }
          return true;

        // Builds a PLAY intent for this track and playlist, with a nested PendingIntent that
        // reloads the saved playlist file, wraps it in a PendingIntent and hands it to the cache
        // service so playback starts when the download ends. Without a bound cache service the
        // same request goes out as a DOWNLOAD intent.
        case 11: // cache item
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {

              if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                // PendingIntents that differ only in extras are treated as the same one, so each
                // needs its own request code or an earlier download's play intent would be reused.
                int noCacheIndex = IdGenerator.next(); // a unique pending intent request id
                Playlist currPlaylist = playlist;
                String title = audioItem.title;
                Intent playItemIntent = new Intent("com.mivorio.dev614087.app988445.audio.action.PLAY",
                    null, this, AudioService.class);
                playItemIntent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", index);
                playItemIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                if (currPlaylist != null) {
                  playItemIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_ID", currPlaylist.id);
                }
                playItemIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio546592_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playItemIntent.putExtra("com.mivorio.dev614087.app988445.extra.TITLE", title);
                }

                Intent loadIntent = Audio546592_PlaylistManager.createLoadIntent(this, "Audio546592_playlist.json");
                playItemIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, noCacheIndex,
                    playItemIntent, 0);
                if (pendingIntent != null) {
                  if (audioCacheService != null) {

                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                  }
                  else {
                    Intent downloadIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                  }
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  // Returning here skips the analytics calls reached through break.
                  return true;
                }
                break;
              }
            }
          }
          return true;

        // Same download as group 11 but without a play intent; non-cacheable and live items are
        // silently ignored.
        case 12: // save item
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {

              if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri);
                }
                else {

                  Intent downloadIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
          }
          return true;

        // Cancelling needs the bound cache service; without it the entry does nothing.
        case 13: // cancel download
          if (playlist != null) {
            if (audioCacheService != null) {
              audioItem = playlist.getItem(index);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
          }
          return true;

        case 14: // play cached item
        case 15: // Normal item

          // Play normal items from network or play cached items
          playTrack(index);
          break;

        // Pause, and stop below, act only when the service plays this playlist and the chosen row
        // is its current track; auto-resume is turned off first so the service does not resume on
        // its own.
        case 16: // pause item

          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {

            boolean currentItem = playlist.isCurrentIndex(index);
            if (currentItem) {

              audioService.startPosition = 0;

              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          return true;

        case 17: // stop item

          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {

            boolean currentItem = playlist.isCurrentIndex(index);
            if (currentItem) {

              audioService.startPosition = 0;

              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          return true;

        // For the playing track this seeks to 0 and clears its saved progress; for any other track
        // only the saved progress in the cache is reset, which needs the cache service. The list
        // is redrawn whenever something changed.
        case 18: // restart item

          if (audioService != null && playlist != null) {

            boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            boolean adjusted = false;

            if (currentItem) {

              audioService.startPosition = 0;

              audioService.setAutoResume(false);
              audioService.seekTo(0);
              adjusted = true;
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }
            }
            else if (audioCacheService != null) {

              // adjust saved position
              audioCacheService.setProgress(playlist.getUri(index), 0);
              adjusted = true;
            }

            if (adjusted) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          return true;

        // A bound cache service deletes directly; otherwise the request goes to the cache service
        // as a DELETE intent.
        case 19: // delete cached file

          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {

              if (audioCacheService != null) {
                audioCacheService.deleteCached(audioItem.uri);
              }
              else {

                Intent deleteIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          return true;

        default:
          return super.onContextItemSelected(item);
      }

      // Reached only through the break of groups 11, 14 and 15.
      getEventName();
      getActivityTitleForAnalytics();

      return true;
    }

    return super.onContextItemSelected(item);
  }

  // synchronizes the cache states with the playlist in the background
  final class CacheSyncTask extends AsyncTask {

    /**
     * Back-reference to the activity, set before execute; the background work reads the playlist
     * and both services through it.
     */
    Audio546592 owner;

    /**
     * Walks the playlist once and reconciles each tracked cache entry with the files on storage.
     * With the audio service bound it also moves stale PLAYING or STREAMING entries to STOPPED and
     * writes the live state of the current track. Returns a Boolean telling onPostExecute whether
     * any entry changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {

      boolean changed = false;

      // Both references may have been lost since the task started; it then reports no change.
      if (owner.playlist == null || owner.audioCacheService == null) {
        return new Boolean(changed);
      }

      // Storage and network conditions are read once per run, not per item.
      boolean storageAvailable = NetworkUtils.isStorageReadable();
      boolean canDownload = NetworkUtils.canDownload();

      if (owner.audioService != null) {

        boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
        // For another playlist, items are compared with AudioItem.empty() instead of the service's
        // current item.
        AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

        int size = owner.playlist.size();
        for (int i = 0; i < size; ++i) {

          // Checked before each item, so onStop's cancel(true) ends the walk between items.
          if (isCancelled()) {
            break;
          }

          AudioItem item = owner.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String uri = item.uri;
          boolean itemIsPlaying = item.isSameAs(currentItem);

          // Check if we need to adjust the download
          if (owner.audioCacheService.isTracked(uri)) {

            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
            if (cacheItem.flagged) {

              // fileExists also requires usable storage. Without it, a flagged entry is unflagged
              // and a DOWNLOADED entry falls back to NONE.
              boolean fileExists = storageAvailable && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                  && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
              // A flagged entry whose file is missing loses its flag; an existing file leaves it
              // untouched and unchanged.
              if (!fileExists) {
                owner.audioCacheService.setFlagged(uri, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

              boolean fileExists = storageAvailable && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                  && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
              if (fileExists) {
                owner.audioCacheService.setFlagged(uri, true);
              }
              else {
                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }

            // The state comes from the cacheItem fetched at the start of this item's check.
            CacheItem.CacheState status = cacheItem.state;

            // When downloads are possible, a QUEUED item that is cacheable and not live is downloaded.
            if (canDownload && status == CacheItem.CacheState.QUEUED) {

              if (item.isCacheable() && !item.type.isLiveStream()) {
                owner.audioCacheService.download(item.uri);
              }
            }
            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                (!samePlaylist || !itemIsPlaying)) {

              owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
              changed = true;
            }
          }

          // The playing track gets STREAMING or PLAYING by the service's streaming flag, PAUSED
          // when paused, and no update in any other state such as preparing.
          if (samePlaylist && itemIsPlaying) {

            CacheItem.CacheState status = null;

            if (owner.audioService.isPlaying()) {

              if (owner.audioService.isStreaming()) {
                status = CacheItem.CacheState.STREAMING;
              }
              else {
                status = CacheItem.CacheState.PLAYING;
              }
            }
            else {
              if (owner.audioService.isPaused()) {
                status = CacheItem.CacheState.PAUSED;
              }
            }

            if (status != null) {
              owner.audioCacheService.setStatus(uri, status);
              changed = true;
            }
          }
        }
      }
      else {

        // Without the audio service only the file checks run; no playing states are touched.
        int size = owner.playlist.size();
        for (int i = 0; i < size; ++i) {

          if (isCancelled()) {
            break;
          }

          AudioItem item = owner.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String uri = item.uri;

          // Check if we need to adjust the download
          if (owner.audioCacheService.isTracked(uri)) {

            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
            if (cacheItem.flagged) {

              boolean fileExists = storageAvailable && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                  && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
              if (!fileExists) {
                owner.audioCacheService.setFlagged(uri, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

              boolean fileExists = storageAvailable && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                  && new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
              if (fileExists) {
                owner.audioCacheService.setFlagged(uri, true);
              }
              else {
                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    // refreshes the list when any cache state changed
    @Override
    protected final void onPostExecute(Object remainingLogEntriesFound) {
      // A task cancelled after finishing its work does not touch the list.
      if (isCancelled()) {
        return;
      }

      Boolean remainingLogEntriesBooleanObj = (Boolean) remainingLogEntriesFound;
      // The list is redrawn only when an entry changed, so an unchanged run costs no redraw.
      if (remainingLogEntriesBooleanObj && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The view is looked up on first use and cached, so calls before the stub is inflated simply do
   * nothing.
   */
  private void setTotalTime(String timeText) {

    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeText);
    }
  }

  /**
   * The local cursor moves first, even when nothing is played afterwards. The item is looked up
   * through the adapter, and without an item or a bound service the method stops there. Otherwise
   * the service gets this playlist with start position 0 and no auto-resume, and a PLAY intent for
   * the index.
   */
  private void playTrack(int index) {

    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item == null || audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setAutoResume(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
    intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", index);
    startService(intent);

    // Dropping the cached title view makes the next updateControls rewrite the title for the new
    // track.
    trackTitleView = null;
    // When not yet bound, the play intent itself is used to bind, and the connection callback
    // redraws the controls; when bound, they are redrawn at once.
    if (!serviceBound) {

      serviceBinding = true;
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    else {
      updateControls();
    }
  }

  /**
   * Group ids here must match the cases in onContextItemSelected, and every item id carries the
   * row index. A row without an item gets a generic header and no info entry. The ringtone entry
   * needs telephony. Cacheable, non-live tracks get entries by cache state: for example a cached
   * track that is current and playing gets play (14), pause (16), stop (17), start over (18) and
   * delete (19).
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int index) {

    if (this.playlist == null || !playlist.isValidIndex(index)) {
      return;
    }

    AudioItem item = playlist.getItem(index);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    // Download and playback entries for cacheable, non-live tracks. The cache state is known only
    // while the cache service is bound; unbound, the track counts as neither cached nor queued.
    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

      CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
      boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
      boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
      // isCurrentPlaylist is true only with a bound service, so the audioService calls below are
      // reached only when it exists.
      boolean current = isCurrentPlaylist() && playlist.isCurrentIndex(index);

      if (!cached && !downloading) {
        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, index, 0, R.string.audio_context_menu_download);
      }

      if (downloading) {
        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
      }

      if (cached) {
        menu.add(14, index, 0, R.string.audio_context_menu_play);
      }

      if (current && audioService.isPaused()) {
        menu.add(15, index, 0, R.string.audio_context_menu_resume);
      }

      if (current && audioService.isPlaying()) {
        menu.add(16, index, 0, R.string.audio_context_menu_pause);
      }

      if (current && (audioService.isPlaying() || audioService.isPaused())) {
        menu.add(17, index, 0, R.string.audio_context_menu_stop);
      }

      menu.add(18, index, 0, R.string.audio_context_menu_start_over);

      if (cached) {
        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }

  private void setTrackTitle(String text) {

    // The text is kept even when the view is missing, so it can be saved and shown later.
    statusText = text;

    if (trackTitleView == null) {

      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTime(String timeText) {

    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  /**
   * Resets bar and time text; used when the service reports Stopped.
   */
  private void resetProgress() {

    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Also clears startProgressWhenReady so a menu created later does not start the progress again.
   */
  private void hideRefreshProgress() {

    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Expands the refresh item's action view now, or, when the menu has not been created yet, flags
   * it for onCreateOptionsMenu.
   */
  private void updateRefreshMenu() {

    boolean startLater = false;

    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    else {
      startLater = true;
    }

    startProgressWhenReady = startLater;
  }

  /**
   * The metadata task is cancelled so its callback cannot show a dialog on a destroyed activity;
   * the service reference is dropped and the blink timer stopped before the base class tears down.
   */
  @Override
  protected void onDestroy() {

    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;
    blinkTimer.stop();

    super.onDestroy();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if ("com.mivorio.dev614087.app988445.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * LOADED and EXPANDED both replace the local playlist with the manager's copy while keeping the
   * stored shuffle and repeat modes, then sync the service, redraw the list and indicators.
   * NOT_LOADED starts an expansion, and ERROR hides the progress only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // match is taken before the playlist is replaced: it compares the service's playlist with
        // the old local one. It is false without a service and true when the service has no
        // playlist.
        boolean match = true;
        if (audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          match = false;
        }

        // save current playback settings
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands its result over through a static field; a null result leaves the
        // current playlist and the list untouched.
        Playlist serializedPlaylist = Audio546592_PlaylistManager.getCurrentPlaylist();
        if (serializedPlaylist != null) {

          playlist = serializedPlaylist;

          // apply current playback settings
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // see if we need to replace the audio service playlist
          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();
          // The loaded playlist, now carrying the current modes, is saved back to the file.
          savePlaylist();

          // When the service was playing the old local playlist, it is switched to the new
          // instance outright, after syncServicePlaylist has had the chance to carry over the
          // current track.
          if (match) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateControls();

          // A paused service playing this playlist makes the time blink again, since the controls
          // were just redrawn.
          if (audioService != null && isCurrentPlaylist()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean match = true;
        if (audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          match = false;
        }

        // save current playback settings
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist serializedPlaylist = Audio546592_PlaylistManager.getCurrentPlaylist();
        if (serializedPlaylist != null) {

          playlist = serializedPlaylist;

          // apply current playback settings
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // see if we need to replace the audio service playlist
          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();

          if (match) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshProgress();
      }
      else if ("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev614087.app988445.Audio546592.PlaylistManager.broadcast.ERROR".equals(action)) {

        // The extra must be the name of a PlaylistStatus constant; Enum.valueOf throws
        // IllegalArgumentException for any other text.
        String statusText = intent.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
              break;
          }
        }
      }
    }
  }

  /**
   * Builds "title (album, artist, year) uri" from the non-empty parts and wraps it in
   * listening_to. Example: "Song" with album "Live", year "1999" and uri "song.mp3" gives "Song
   * (Live, 1999) song.mp3". Without a title only the uri is used, and a null item gives empty
   * text.
   */
  private String buildNowPlayingText(AudioItem item) {

    String nowPlaying = "";

    if (item != null) {

      String value = item.title;
      if (value != null && value.length() > 0) {

        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // if any info exists, show it in parentheses
        if (hasAlbum || hasArtist || hasYear) {
          value += " (";
          if (hasAlbum) {
            value += album;
            if (hasArtist) {
              value += ", " + artist;
            }
            if (hasYear) {
              value += ", " + year;
            }
          }
          else if (hasArtist) {
            value += artist;
            if (hasYear) {
              value += ", " + year;
            }
          }
          else if (hasYear) {
            value += year;
          }
          value += ")";
        }

        // The uri is appended only for remote items, so local files are shared by title alone.
        if (item.isRemote()) {
          if (value.length() > 0) {
            value += " ";
          }
          value += item.uri;
        }

        nowPlaying = value;
      }
      else {
        // Without a title the uri is used whether or not the item is remote; when it is empty too,
        // the result is "".
        value = item.uri;
        if (value != null && value.length() > 0) {
          nowPlaying += item.uri;
        }
      }
    }
    return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
  }

  private boolean canWriteSettings() {

    // Below API level 23 (Android 6.0) writing system settings needs no runtime grant.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true; // no runtime check below Android 6.0
    }
  }

  private boolean hasTelephony() {

    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as
    // no phone.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The second argument is the track index, not a sound type. OK opens the system write-settings
   * screen for this package with request code 50, which onActivityResult handles; any other button
   * or cancelling the dialog clears the pending request.
   */
  private void requestWriteSettingsPermission(final int request, final int type) {

    this.pendingPermissionRequest = request;
    this.pendingPermissionType = type;

    DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:

            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev614087.app988445"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Audio546592.this.pendingPermissionRequest = -1;
            Audio546592.this.pendingPermissionType = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener finishCancelListener = new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {

        Audio546592.this.pendingPermissionRequest = -1;
        Audio546592.this.pendingPermissionType = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, finishClickListener, finishCancelListener);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; back or
   * an outside tap goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Request code 50 must match startActivityForResult in requestWriteSettingsPermission. Access is
   * checked again instead of trusting the result code, and when granted the stored request and
   * index continue with the storage permission step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    switch (requestCode) {
      case 50: // result for write settings permission

        if (canWriteSettings()) {

          // rerun the request that was previously performed
          if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
            requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
          }
        }
        else {

          this.pendingPermissionRequest = -1;
          this.pendingPermissionType = -1;
        }
        break;

      default:
        break; // nothing to do
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * requestCode (1 to 3) doubles as the permission request code, so onRequestPermissionsResult can
   * map the answer back to a sound type. With the permission already granted, the sound is set at
   * once and the pending values are cleared; otherwise an explanation dialog or a direct request
   * comes first.
   */
  private void requestStoragePermission(int requestCode, final int type) {

    this.pendingPermissionRequest = requestCode;
    this.pendingPermissionType = type;

    // ask the user
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio546592.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Audio546592.this.pendingPermissionRequest);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Audio546592.this.pendingPermissionRequest = -1;
                Audio546592.this.pendingPermissionType = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener finishCancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {

            Audio546592.this.pendingPermissionRequest = -1;
            Audio546592.this.pendingPermissionType = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, finishClickListener, finishCancelListener);
      }
      else { // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
        // Callback is "onRequestPermissionsResult"
      }
    }
    else {

      switch (requestCode) {

        case 1: // Ringtone
          setSystemSound(type, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2: // Notification sound
          setSystemSound(type, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3: // Alarm sound
          setSystemSound(type, RingtoneManager.TYPE_ALARM);
          break;
      }

      // the permission is already granted
      this.pendingPermissionRequest = -1;
      this.pendingPermissionType = -1;
    }
  }

  /**
   * The track index is read from the pending field before it is cleared; an empty or denied result
   * sets nothing. The pending values are cleared for every request code, including those passed to
   * super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {

    final int type = this.pendingPermissionType;

    switch (requestCode) {

      case 1: // Ringtone
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(type, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2: // Notification sound
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(type, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3: // Alarm sound
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(type, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    this.pendingPermissionRequest = -1;
    this.pendingPermissionType = -1;
  }

  /**
   * Only the three RingtoneManager types are valid; anything else throws, so callers pass only
   * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private String getSoundTypeName(int soundType) {

    int resId = 0;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType); // not a valid type
    }

    return getString(resId);
  }

  /**
   * Needs mounted external storage, a playlist and a valid index. Live streams and, on devices
   * without telephony, ringtones are refused with a toast; otherwise SetRingtoneService gets the
   * item, the playlist folder and the sound type, and its result comes back as a RINGTONE_SET or
   * ERROR broadcast.
   */
  private void setSystemSound(int index, int soundType) {

    boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    if (mediaAvailable) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null) {

          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_TYPE", soundType);

            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Dialog 3 is the progress dialog shown while metadata loads; cancelling it cancels the task and
   * removes the dialog so it is built anew next time. Dialog 2 shows the collected track info and
   * inflates a fresh trackInfoView on each creation, which onSaveInstanceState and onPrepareDialog
   * read.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    switch (id) {

      case 3: // Get metadata dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {

            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;

      case 2: // Track info dialog

        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        DialogInterface.OnClickListener closeClickListener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

            showingTrackInfo = false;
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {

            showingTrackInfo = false;
          }
        };

        AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, closeClickListener)
            .setOnCancelListener(cancelListener);

        return infoBuilder.create();
    }

    return super.onCreateDialog(id);
  }

  /**
   * For dialog 2, each section is shown only when its field has text; since setTrackInfo empties
   * artist, album and year, those sections stay hidden after a lookup. For dialog 3, preparing the
   * dialog is what starts the metadata lookup.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {

      if (showingTrackInfo && (trackInfoView != null)) {

        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {

          // Only set text if value is set
          String value = trackInfoTitle;
          // An empty title falls back to the track_has_no_title text instead of a blank line.
          if (value == null || value.length() == 0) {
            value = getString(R.string.track_has_no_title);
          }
          title.setText(value);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artist != null) {
            artist.setText(trackInfoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (album != null) {
            album.setText(trackInfoAlbum);
            album.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (album != null) {
            album.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (year != null) {
            year.setText(trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (year != null) {
            year.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcast != null) {
            shoutcast.setText(trackInfoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcast != null) {
            shoutcast.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (description != null) {
            description.setText(trackInfoDescription);
            description.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

              // Posting delays the scroll until after layout; ScrollView.scrollTo clamps to the
              // content size, so scrolling before the text is measured would land at 0.
              scrollView.post(new Runnable() {

                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (description != null) {
            description.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) { // Track info - get metadata

      // Picks the lookup by item type: live streams use LiveStreamMetadataTask unless the uri is
      // the last failed one, assets are opened from the app's assets, and everything else uses
      // FileMetadataTask. Every callback ends in showTrackInfo.
      AudioItem audioItem = pendingItem;
      if (audioItem != null) {

        String uri;

        final AudioItem finalAudioItem = audioItem;

        if (audioItem.type.isLiveStream()) {

          if (hasNewHtml(audioItem.uri)) {

            MetadataHandler metadataHandler = new MetadataHandler() {

              @Override
              public void onMetadataAvailable(LoadResult data) {
                // A failed or empty lookup marks the stream as the last bad one and reports it.
                if (data == null || data == LoadResult.empty()) {
                  // Recording the uri here makes hasNewHtml false for this stream, so the next
                  // info request shows the configured info without another lookup.
                  lastBadHtml = finalAudioItem.uri;
                  Toast.makeText(Audio546592.this, R.string.error_retrieving_metadata, Toast.LENGTH_LONG).show();
                }
                showTrackInfo(finalAudioItem, data);
              }
            };

            pendingItem = audioItem; // do this before executing the task in case something goes wrong on exec
            LiveStreamMetadataTask task = new LiveStreamMetadataTask(metadataHandler);
            pendingTask = task;
            task.execute(new String[]{audioItem.uri});
          }
          else {

            // No point showing an error to the user, just show what's in the config
            showTrackInfo(audioItem, LoadResult.empty());
          }
        }
        else {

          pendingItem = audioItem;

          MetadataHandler metadataHandler = new MetadataHandler() {

            @Override
            public void onMetadataAvailable(LoadResult data) {
              showTrackInfo(finalAudioItem, data);
            }
          };

          if (audioItem.isAsset()) {

            AssetMetadataTask task = new AssetMetadataTask(metadataHandler);
            pendingTask = task;
            try {
              uri = audioItem.uri;

              // A non-empty playlist folder is prefixed; for example folder "audio" and uri
              // "a.mp3" open "audio/a.mp3".
              String audioFolder = playlist != null ? playlist.folder : null; // may be null or empty
              if (audioFolder != null && !"".equals(audioFolder)) {
                uri = audioFolder + '/' + uri;
              }

              // openFd throws IOException when the asset is missing or cannot be opened as a file
              // descriptor, which leads to the error path below.
              AssetFileDescriptor fd = getAssets().openFd(uri);
              task.execute(new AssetFileDescriptor[]{fd});
            }
            catch (IOException e) {
              // display an error to the user

              e.printStackTrace();
              pendingTask = null;

              pendingItem = null;
              if (handler != null) {
                // Posting runs the error display after onPrepareDialog has returned.
                handler.post(new Runnable() {

                  @Override
                  public void run() {

                    showTrackInfo(finalAudioItem, LoadResult.empty());
                    Toast.makeText(Audio546592.this, R.string.error_retrieving_metadata, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else { // file

            FileMetadataTask task = new FileMetadataTask(metadataHandler);
            pendingTask = task;
            task.execute(new String[]{audioItem.uri});
          }
        }
      }
      else {
        // Without a pending item, for example when the dialog is restored after recreation without
        // one, empty info is shown together with the error toast.
        if (handler != null) {
          handler.post(new Runnable() {

            @Override
            public void run() {
              showTrackInfo(AudioItem.empty(), LoadResult.empty());
              Toast.makeText(Audio546592.this, R.string.error_retrieving_metadata, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * Clears the pending task and item at once, then posts the UI work: the progress dialog is
   * removed before dialog 2 is filled and shown, and its scroll position starts at the top.
   */
  private void showTrackInfo(final AudioItem audioItem, final LoadResult data) {

    pendingTask = null;
    pendingItem = null;

    if (handler != null) {

      handler.post(new Runnable() {

        @Override
        public void run() {

          removeDialog(3);

          setTrackInfo(audioItem, data);

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          hasNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Fills the fields that dialog 2 displays. Metadata is used only when data is non-null and is
   * not the same object as LoadResult.empty(). Artist, album and year are always cleared, so those
   * sections stay hidden.
   */
  private void setTrackInfo(AudioItem audioItem, LoadResult data) {

    // Example: item title "Station" with song title "Tune" gives "Station", two line separators,
    // then "Tune". The metrics text lists online status, current and unique listeners, peak,
    // maximum and bitrate on separate lines and is shown in the shoutcast section.
    String metrics;

    if (data != null && data != LoadResult.empty()) {

      String crlf = System.getProperty("line.separator");

      if (data.getSongTitle().length() > 0) {
        trackInfoTitle = audioItem.title + crlf + crlf + data.getSongTitle();
      }
      else {
        trackInfoTitle = audioItem.title;
      }

      // Any non-zero online value counts as online.
      metrics = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      metrics += crlf;
      metrics += getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
      metrics += crlf;
      metrics += getString(R.string.metadata_peak_listeners, data.peakListeners);
      metrics += crlf;
      metrics += getString(R.string.metadata_max_listeners, data.maxListeners);
      metrics += crlf;
      metrics += getString(R.string.metadata_bitrate, data.bitrate);
    }
    else {
      trackInfoTitle = audioItem.title;
      metrics = "";
    }

    trackInfoShoutcast = metrics;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Example: lastBadHtml "s.mp3" makes hasNewHtml("s.mp3") false and hasNewHtml("t.mp3") true; a
   * null uri always gives false.
   */
  private boolean hasNewHtml(String uri) {

    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * The local playlist is shuffled first. The service's playlist, when different, is shuffled only
   * if its order differs from the local one, so a shared instance is shuffled once and not twice.
   * The mode is stored under "PLAYLIST_MODE" in the named preferences, which getShuffleMode reads
   * back.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

        playlist.shuffle();
      }
    }

    // This local variable shadows the field; this.playlist below still means the activity's
    // playlist.
    Playlist playlist = null;
    if (audioService != null) {

      playlist = audioService.getPlaylist();
    }

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      // only shuffle the service playlist if it holds different content
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null ||
          !playlist.hasSameOrder(this.playlist))) {
        playlist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {

      SharedPreferences.Editor prefsEditor = preferences.edit();
      if (prefsEditor != null) {

        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The mode goes to the service, the local playlist, the indicator and the named preferences
   * under "REPEAT_MODE", which getRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

    if (audioService != null) {

      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {

      SharedPreferences.Editor prefsEditor = preferences.edit();
      if (prefsEditor != null) {

        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The stored value wins, defaulting to OFF when nothing is stored; valueOf throws if the stored
   * text is not a RepeatMode name. The playlist and service fallbacks are reached only when
   * getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {

    Playlist.RepeatMode mode = null;

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        }
        else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return mode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default stored under "PLAYLIST_MODE".
   */
  private Playlist.ShuffleMode getShuffleMode() {

    Playlist.ShuffleMode mode = null;

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        }
        else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return mode;
  }

  /**
   * One named file holds both playback modes, separate from the activity's own preferences used
   * for the scroll position.
   */
  private SharedPreferences getPrefs() {

    return getSharedPreferences("com.mivorio.dev614087.app988445.AudioActivity", MODE_PRIVATE);
  }

  /**
   * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in lightThemeColor,
   * and ALL_TRACKS the repeat icon in lightThemeColor. For ALL_TRACKS the primary-colour filter
   * set in its case is replaced by the SRC_IN filter at the end of the method.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicator != null) {

      int color;

      switch (repeatMode) {

        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = accentColor;
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = lightThemeColor;
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = lightThemeColor;
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
          return;
      }

      indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only changes its tint to lightThemeColor; every other
   * mode resets the icon and uses accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (indicator != null) {
      switch (shuffleMode) {

        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          indicator.setColorFilter(lightThemeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so quick mode changes replace the text in place instead of queueing
   * several toasts.
   */
  private void showToast(String message) {

    if (message == null || message.length() == 0) {
      return;
    }

    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio546592_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Broadcasts are ignored unless the service plays this playlist, so another playlist's playback
   * never changes these controls. STATE_CHANGED resets or refreshes the controls by state and
   * always redraws the list; POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED and ERROR
   * set the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if (!isCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED".equals(action)) {

        String playbackStateText = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.STATE");

        intent.getIntExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);

        // The state extra must be a PlayerState name; Enum.valueOf throws for unknown text and for
        // null.
        switch (AudioService.PlayerState.valueOf(playbackStateText)) {
          case Preparing:

            // update to the *new* track before preparing has finished
            if (audioService != null) {
              // The service already has the new track's text while it prepares, so the title
              // changes before playback begins.
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Stopped:

            resetProgress();

            updatePlayPauseButtons(false);

            stopBlinking();

            // A shown title is blanked on stop, but the no_track text is left as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:

            // updateControls reloads duration and position and starts the one-second progress
            // updater for the new playback.
            updateControls();
            updatePlayPauseButtons(true);

            stopBlinking();
            break;

          case Paused:

            updatePlayPauseButtons(false);

            startBlinking();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED".equals(action)) {

        // The seek bar is null after onStop until updateControls looks it up again, so positions
        // arriving then are dropped.
        if (seekBar != null) {

          int currentTimeMillis = intent.getIntExtra("com.mivorio.dev614087.app988445.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentTimeMillis);

          String timeText = TimeFormatter.format(currentTimeMillis);
          setCurrentTime(timeText);
        }
      }
      else if ("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        // set the track title for the UI
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. Non-empty text arriving while the service is stopped blanks
        // the title instead, unless the title currently shows no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else {
          if (audioService != null &&
              audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev614087.app988445.broadcast.ERROR".equals(action)) {

        String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage); // show error to user
        }
      }
    }
  }

  /**
   * Exactly one of the two buttons is visible: pause only while playing this playlist, play in
   * every other case.
   */
  private void updatePlayPauseButtons(boolean forPlaying) {

    boolean showingPause = forPlaying && isCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showingPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showingPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCurrentPlaylist() {

    // True only with a bound service and a local playlist that isSamePlaylist reports as the
    // service's own.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void startBlinking() {

    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * The view is made visible again because the timer may have stopped on a hidden phase.
   */
  private void stopBlinking() {

    if (blinkTimer != null && timeCurrentView != null) {

      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reschedules itself one second ahead only while the service is playing, so the chain ends on
   * pause or stop; it also ends when the seek bar reference was dropped by onStop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {

      if ((audioService == null) || seekBar == null) {
        return;
      }

      int currentTimeMillis = audioService.getCurrentPosition();
      if (currentTimeMillis != -1) {
        seekBar.setProgress(currentTimeMillis);
        String timeText = TimeFormatter.format(currentTimeMillis);
        setCurrentTime(timeText);
      }
      else {
        seekBar.setProgress(currentTimeMillis);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * The connection passes a binder holding a reference to the cache service. The current cache
   * file is set before the backup is merged into it, and the sync then starts if the playlist is
   * already there.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio546592_cache.dat"); // merge backup

      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      pendingCacheTask = null;
    }
  };

  /**
   * After the controls are drawn, the playlists are reconciled: an empty service gets this
   * playlist, and a service already holding the same playlist has its instance adopted here so
   * both share one current index and state. A pending auto-play then follows the same rules as in
   * refreshList.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

      serviceBound = true;

      updateControls();

      if (audioService != null && isCurrentPlaylist()
          && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }

      if (Audio546592.this.playlist != null && audioService != null) {

        // see if we need to replace the audio service playlist
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          audioService.setPlaylist(Audio546592.this.playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (Audio546592.this.playlist.isSamePlaylist(audioPlaylist)) {

          // use the service's playlist so both share the same state
          Audio546592.this.playlist = audioPlaylist;

          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          // adjust any current track info
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioPlaylist);
          }
        }

        // The auto-play is also handled here because the service may connect after refreshList
        // ran; clearing the index and flag makes it run only once whichever side goes first.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
}
