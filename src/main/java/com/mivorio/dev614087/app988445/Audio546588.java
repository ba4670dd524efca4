/*
 * Shows a playlist of audio tracks and drives two bound services: a playback service that plays
 * the tracks and a cache service that downloads them, plus a playlist manager service reached
 * through intents and local broadcasts. onCreate either builds the playlist straight from resource
 * arrays or asks the manager to load or expand it. The manager's broadcasts install the result,
 * refresh the RecyclerView and hand the playlist to the playback service. onStart binds both
 * services and registers three local receivers, and onStop undoes each of these steps, so the two
 * must stay paired. Playback changes come back through AudioServiceReceiver and a one-second
 * progress runnable, while PlaylistCacheTask reconciles cache entries once both the playlist and
 * the cache service exist. Context-menu and options-menu choices become service intents, and
 * ringtone requests wait behind permission dialogs whose pending request lives in two fields.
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

public class Audio546588 extends MivorioActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Background pass that brings each playlist item's cache entry in line with storage state, the
     * files on disk and the service's current track. It returns TRUE when any entry changed, so
     * that onPostExecute knows to redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by startPlaylistCacheTask before execute. doInBackground reads the activity's
         * playlist, services and helpers through this reference from the background thread.
         */
        Audio546588 owner;

        /**
         * Left empty on purpose. Cancellation is honoured by the isCancelled checks in the loop
         * and in onPostExecute, and by onStop dropping its reference to the task.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The pass does nothing without a playlist and a bound cache service, and then reports
            // FALSE, so the list is not redrawn.
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // Storage readability and download permission are sampled once per pass, so every
                // item in one pass is judged against the same answers.
                boolean storageAvailable = NetworkUtils.isStorageReadable();
                boolean canDownload = NetworkUtils.canDownload();
                if (owner.audioService != null) {
                    // Only when the service is playing this same playlist does its current item
                    // count as current. Otherwise the placeholder from AudioItem.empty() is
                    // compared instead.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    changed = false;
                    // The loop stops early once cancel(true) has been called from onStop. Items
                    // already handled keep their updated cache state.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem = owner.playlist.getItem(i);
                        if (audioitem != null) {
                            String s = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(s)) {
                                CacheItem cacheitem = owner.audioCacheService.getCacheItem(s);
                                // A flagged entry stays flagged only while storage is readable and
                                // its cached file exists.
                                if (cacheitem.flagged) {
                                    // For example, a flagged entry whose file was deleted, or
                                    // whose storage became unreadable, is unflagged here and the
                                    // pass reports a change.
                                    if (!(storageAvailable && owner.cachedFileExists(cacheitem.fileName))) {
                                        owner.audioCacheService.setFlagged(s, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet flagged becomes flagged
                                    // when its file exists. When the file is gone it is reset to
                                    // NONE. Both outcomes count as a change.
                                    if (storageAvailable && owner.cachedFileExists(cacheitem.fileName)) {
                                        owner.audioCacheService.setFlagged(s, true);
                                    } else {
                                        owner.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read after the flag handling above, so a download
                                // that was reset to NONE a moment ago is neither queued nor
                                // stopped here.
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // Queued downloads start only when storage can be written, and never
                                // for live streams or items that are not cacheable.
                                if (canDownload && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioitem.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setStatus(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the player whether or not the URI
                            // is tracked. Playing becomes STREAMING or PLAYING, paused becomes
                            // PAUSED, and any other player state skips the item without marking a
                            // change.
                            if (samePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(s, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(s, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setStatus(s, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the flag and file reconciliation
                    // runs. Downloads are not started and no play states are written.
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem = owner.playlist.getItem(i);
                        if (audioitem != null) {
                            String s = audioitem.uri;
                            if (owner.audioCacheService.isTracked(s)) {
                                CacheItem cacheitem = owner.audioCacheService.getCacheItem(s);
                                // A flagged entry whose file is still present is left alone and
                                // does not count as a change.
                                if (cacheitem.flagged) {
                                    if (storageAvailable && owner.cachedFileExists(cacheitem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFlagged(s, false);
                                } else {
                                    // Entries that are neither flagged nor DOWNLOADED are skipped,
                                    // so only finished downloads are re-checked against the disk.
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheitem.fileName)) {
                                        owner.audioCacheService.setFlagged(s, true);
                                    } else {
                                        owner.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Wrapped in a Boolean because the raw AsyncTask passes results around as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The list is redrawn only when the pass finished uncancelled, something changed, and
            // the RecyclerView is still held.
            Boolean changed = (Boolean)obj;
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        PlaylistCacheTask()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache events are not handled by this screen.
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!"com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET".equals(s))
            {
                "com.mivorio.dev614087.app988445.SetRingtoneService.ERROR".equals(s);
            }
        }

        public SetRingtoneReceiver()
        {
            super();
        }
    }

    /**
     * Handles the playlist manager broadcasts registered in onStart. LOADED and EXPANDED install
     * the manager's current playlist, NOT_LOADED falls back to expanding from resources, SAVED
     * needs nothing, and ERROR reads a status extra.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                // The service is given the new playlist only when it is bound and either has no
                // playlist or already has this one. A service playing some other playlist keeps
                // it.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                // Modes come from preferences rather than from the loaded file, so the user's
                // latest shuffle and repeat choices win over whatever was saved with the playlist.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                // The manager hands over its result through a static slot instead of the intent.
                // If it is null, the broadcast changes nothing.
                Playlist loadedPlaylist = Audio546588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // playlistSwapHelper runs before the view refresh so that the service's
                    // current track index and player state are carried into the new object first.
                    playlistSwapHelper(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // After a load, the playlist with its fresh modes is written back through the
                    // manager.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        // Resets the service's start position so that the next play begins at the
                        // start of the track.
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused playback of this playlist is shown by blinking the elapsed time,
                    // just as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // No saved playlist was usable, so it is rebuilt from the resource arrays. The
                // expand in turn ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loadedPlaylist = Audio546588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    playlistSwapHelper(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not the expanded playlist was found.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR reaches the status handling below. The SAVED test does not change the
            // outcome.
            if (!"com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String status = intent.getStringExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf needs the extra to name a PlaylistStatus constant and throws
                    // IllegalArgumentException for any other text. A missing extra skips the
                    // switch.
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Only an expand failure has visible state to undo, namely the refresh
                    // animation started by expandPlaylist.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Every player broadcast is ignored unless the bound service is playing this
            // activity's playlist, so another screen's playback never moves these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED".equals(s))
            {
                String state = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState constant, because valueOf
                // throws for anything else, including null.
                switch (AudioService.PlayerState.valueOf(state))
                {
                // While preparing, the title is refreshed, the pause button is shown, blinking
                // stops, and the position resets to 0:00 before the new track reports any
                // progress.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // A no_track message stays visible. Any other title is cleared when playback
                    // stops.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Playing re-reads duration, position and title from the service and starts
                    // the progress updater through refreshPlaybackUi.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;

                default:
                    break;
                }
                // Every row is redrawn so that per-row play and pause indicators follow the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED".equals(s))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi takes from getDuration.
                    int j = intent.getIntExtra("com.mivorio.dev614087.app988445.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(j);
                    setCurrentTimeText(TimeFormatter.format(j));
                }
                return;
            }
            if ("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is still blanked while
                // the player is stopped, unless no_track is already showing.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                } else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches this branch. Its message replaces the track title when present.
            if (!"com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED".equals(s)
                    && "com.mivorio.dev614087.app988445.broadcast.ERROR".equals(s))
            {
                String message = intent.getStringExtra("com.mivorio.dev614087.app988445.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Colours the control bar. A colour of -1 means the text colour is taken from the
     * toolbar_theme attribute. If no theme resolves, primaryIconColor keeps its earlier value,
     * which starts as 0xdfffffff. tintIconColor is the theme's accent, falling back to the primary
     * colour. Play, pause, prev, next and the time and title texts use the primary colour, while
     * the shuffle and repeat indicators use the tint.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                // The resolved text colour becomes the primary colour for every icon and label
                // below.
                primaryIconColor = color;
            }
        } else {
            primaryIconColor = color;
        }
        tintIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            // The accent is looked up in the same toolbar style, with primaryIconColor as the
            // fallback value.
            tintIconColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, toolbarTheme),
                primaryIconColor);
        }

        ImageView iconImageView = (ImageView)findViewById(R.id.play);
        if (iconImageView != null) {
            iconImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconImageView = (ImageView)findViewById(R.id.pause);
        if (iconImageView != null) {
            iconImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        iconImageView = (ImageView)findViewById(R.id.prev);
        if (iconImageView != null) {
            iconImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconImageView = (ImageView)findViewById(R.id.next);
        if (iconImageView != null) {
            iconImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconImageView != null) {
            iconImageView.setColorFilter(tintIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconImageView != null) {
            iconImageView.setColorFilter(tintIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    private static String getEventName() {
        // Lower-cases the literal and appends the suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the whole activity life. onStart registers and onStop unregisters the three
        // receivers through this one instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546588_activity_title);

        // The controls layout is inflated into a stub. NO_ID leaves the inflated root with the id
        // set in its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields, which updatePlayPauseButtons also fills lazily. Both
        // buttons route their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because later code calls recyclerView methods
        // without null checks. The row count does not change the RecyclerView's own size, so
        // setHasFixedSize is set.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled once with the id from AppNames.getNameId and later passed to AppNames.getName to
        // build the fallback share text.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppNames.getNameId(this);
        }

        boolean trackInfoPending;
        // A restored instance brings back the track-info dialog contents, its scroll offset, the
        // title text and the refresh flags. trackInfoPending is true when the info dialog was open
        // or a metadata fetch was still running.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_KEY_SHOWING_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_KEY_PENDING_INFO);
            // A saved pending item means a metadata fetch was cut off by recreation, so it also
            // counts as info pending.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_KEY_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_INFO_SCROLL_Y, 0);

            // Restored text is pushed into the title view at once so that no_track or an error
            // message survives rotation.
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_KEY_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch. After recreation the saved instance
        // takes over and the index stays -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAYTRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here and set nowhere else in the code shown, so only autoPlayTrackIndex can
        // trigger autoplay.
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is started. Its
        // broadcast will deliver the playlist instead.
        if (!Audio546588_PlaylistManager.isLoadingOrExpanding(this)) {
            // The resource arrays decide whether the playlist needs expanding by the manager or
            // can be built directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546588_track_types,
                R.array.Audio546588_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is accepted when it is up to one day old. 86400000 ms is 24 ×
                // 60 × 60 × 1000. While track info is open or pending, 0 is sent instead of the
                // one-day window.
                long maxAge = 0L;
                if (!showingTrackInfo && !trackInfoPending) {
                    // Reuse a saved playlist for up to one day.
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built in place from the four resource arrays and
                // shown at once, without a manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.title = "Audio546588/playlist_988445_614087_546588";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio546588_track_files,
                    R.array.Audio546588_track_titles, R.array.Audio546588_track_descriptions,
                    R.array.Audio546588_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, which later identity checks such as
                // isSamePlaylist compare against the service's playlist.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh launch still works out whether a refresh action
            // is needed. A restored launch keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio546588_track_types,
                    R.array.Audio546588_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already in flight shows the spinner, or defers it through
            // progressWhenReady until the menu exists.
            if (Audio546588_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showInGroup(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

        // The rotation is recorded into displayRotation when a default display is returned.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes the colours come from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and maxAgeMillisecs is its age limit for accepting the saved file.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.action.LOAD",
            null, this, Audio546588_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. The manager's current playlist is
     * first seeded with an empty playlist carrying the title, id, modes and AUTOMATIC expand mode,
     * and the intent carries the four array ids. The manager then saves the result to
     * PLAYLIST_FILENAME and broadcasts PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio546588_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.title = "Audio546588/playlist_988445_614087_546588";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio546588_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio546588_track_files);
        expandIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio546588_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio546588_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio546588_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Each entry added by onCreateContextMenu uses its group id for the action and its item id for
     * the playlist index. Group 6 is track info, 1–3 are ringtone, notification and alarm, 4 is
     * share, and 11–19 are cache and playback actions. Every handled choice returns true,
     * including ones that find nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i != -1) {
            int groupId = menuitem.getGroupId();
            // Group 6 skips this switch and is handled at the end, where it opens the progress
            // dialog.
            if (groupId != 6) {
                Intent intent = null;
                boolean notifyList = false;
                groupSwitch:
                switch (groupId) {
                    case 1:
                        // Setting a system sound needs WRITE_SETTINGS first. When it is missing,
                        // an explanation dialog opens the system page, and onActivityResult
                        // resumes the request. The group number doubles as the request code, so 1
                        // is ringtone, 2 notification and 3 alarm.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                startRingtoneWithPermission(1, i);
                                return true;
                            }
                            requestWriteSettingsPermission(1, i);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                startRingtoneWithPermission(2, i);
                                return true;
                            }
                            requestWriteSettingsPermission(2, i);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                startRingtoneWithPermission(3, i);
                                return true;
                            }
                            requestWriteSettingsPermission(3, i);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioitem = playlist.getItem(i);
                                if (audioitem != null) {
                                    String s = buildNowPlayingText(audioitem);
                                    // When the item yields no text, the share falls back to
                                    // listening_to with the name looked up through
                                    // defaultAccentColor.
                                    String shareText = s.length() == 0
                                            ? getString(R.string.listening_to, AppNames.getName(this, defaultAccentColor))
                                            : s;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download and play. The play intent is wrapped in a PendingIntent
                            // that the cache service fires when the download ends. Each
                            // PendingIntent gets a fresh request code from IdGenerator, because
                            // PendingIntents that differ only in extras would otherwise be merged.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioitem = playlist.getItem(i);
                                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        String title = audioitem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev614087.app988445.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", i);
                                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_MANAGER_PREFIX", Audio546588_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev614087.app988445.extra.TITLE", title);
                                        }
                                        // A second PendingIntent lets the player reload this
                                        // playlist from PLAYLIST_FILENAME when it starts, even if
                                        // this activity is gone.
                                        Intent loadIntent = Audio546588_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        playIntent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingintent != null) {
                                            // A bound cache service queues the download directly.
                                            // Otherwise the cache service is started with DOWNLOAD
                                            // and AUTOPLAY extras. Breaking the inner switch leads
                                            // to the return true after it.
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(audioitem.uri, false, true, pendingintent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", audioitem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY_INTENT", pendingintent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent means the service cannot be reached
                                        // later, so the user is told and no download starts.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Download only. It goes through the bound cache service when there is
                            // one, and otherwise through a DOWNLOAD intent with AUTOPLAY set to
                            // false. Live streams and uncacheable items are not downloaded.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioitem = playlist.getItem(i);
                                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioitem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", audioitem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev614087.app988445.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Cancel download works only with a bound cache service. Otherwise the
                            // choice is consumed without effect.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioitem = playlist.getItem(i);
                                    if (audioitem != null) {
                                        audioCacheService.cancelDownload(audioitem.uri);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Play and resume both restart through playTrackAt, which sets the
                            // index and sends the service's play action.
                            case 14:
                            case 15:
                                playTrackAt(i);
                                break;
                            // Pause applies only to the track the service is currently on in this
                            // same playlist. Auto-resume is switched off first so that the pause
                            // holds.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groupSwitch;
                            // Stop follows the same current-track rule as pause, but sends the
                            // stop action.
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groupSwitch;
                            // Start over seeks the current track to 0 and also clears the cache
                            // service's saved progress for that URI. For any other track only the
                            // saved progress is cleared. Rows are redrawn so the progress display
                            // resets.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(i), 0);
                                        }
                                        notifyList = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(i), 0);
                                        notifyList = true;
                                    }
                                    if (notifyList) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groupSwitch;
                            // Delete download goes through the bound cache service when there is
                            // one, and otherwise through a DELETE intent carrying the URI.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioitem = playlist.getItem(i);
                                    if (audioitem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(audioitem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev614087.app988445.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev614087.app988445.extra.FROM_URI", audioitem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Groups not listed here belong to the superclass.
                            default:
                                return super.onContextItemSelected(menuitem);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // The item is parked in pendingTrackItem, and onPrepareDialog for the progress
                // dialog starts the metadata fetch for it.
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null) {
                    pendingTrackItem = audioitem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        // An item id of -1 carries no track index, so the superclass handles it.
        return super.onContextItemSelected(menuitem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when themeChecker reports the material theme for
        // this activity.
        return themeChecker.checkTheme(this, THEME_MATERIAL);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings page. If the grant now holds, the parked ringtone
     * request resumes with its request code and track index. Otherwise both pending fields are
     * reset to -1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    startRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon, or removed from the menu
        // entirely when sharing is off.
        if (shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh exists only for expandable playlists. Its MenuItem is kept so that
        // startRefreshAnimation and stopRefreshAnimation can expand or collapse its action view. A
        // deferred request from before the menu existed starts the spinner now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled so that its listener does not touch dialogs after
        // the activity is gone.
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            // This option only shows a toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, then re-expands from resources, so the scroll
            // offset survives the list reload.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist. Without one they fall to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String s = "";
                // A prepared player supplies listening_to with its now-playing text, plus the URI
                // for remote items. Otherwise the playlist's current item is described by
                // buildNowPlayingText. If neither yields text, the fallback name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = s.length() == 0
                        ? getString(R.string.listening_to, AppNames.getName(this, defaultAccentColor))
                        : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle mode is applied, but handled stays false, so the superclass also
            // receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop needs a bound service but counts as handled either way.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so they survive even if
        // the process dies afterwards.
        savePlaylistState();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only while
        // a configuration change is under way.
        retainedInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {
                            // Both OK and cancel clear showingTrackInfo, so a later save does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialoginterface) {
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .create();

            case DIALOG_PROGRESS:
                // An indeterminate spinner shown while metadata loads. onPrepareDialog starts the
                // fetch each time it appears.
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        // Cancelling stops the running fetch, forgets the item and removes the
                        // dialog so that it is rebuilt fresh next time.
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                }
                );
                return progressdialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs every time a managed dialog is shown. For track info it fills the inflated view from
     * the trackInfo fields. For progress it starts the right metadata task for pendingTrackItem,
     * or removes itself when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View view;
        View lineView;
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and the view was inflated
            // by onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider line and text only when its
                // value is non-empty. Otherwise all three are hidden. The same rule repeats for
                // album, year, shoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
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
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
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
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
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
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted so that it is applied after the new
                        // text has been laid out. Scrolling earlier would be clamped to the old
                        // content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                            );
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_PROGRESS) {
            // The item is read into a final local so the listeners below keep it even after
            // pendingTrackItem is cleared.
            final AudioItem track = pendingTrackItem;
            if (track != null)
            {
                if (track.type.isLiveStream()) {
                    // A stream whose last lookup failed is not queried again. It goes straight to
                    // the empty-result path below.
                    if (isChangedHtml(track.uri)) {
                        pendingTrackItem = track;
                        // Stream metadata is fetched for the track's URI. The listener either
                        // records a failure or passes the result to showTrackInfoFor.
                        LiveStreamMetadataTask livestreammetadatatask = new LiveStreamMetadataTask(new LiveStreamMetadataTask.Listener() {

                            @Override
                            public void onMetadataLoaded(LoadResult loadresult) {
                                // Remember streams without usable metadata so they are not queried again,
                                // and report the failure instead of showing empty info.
                                if (loadresult == null || loadresult == LoadResult.empty()) {
                                    lastBadHtml = track.uri;
                                    pendingMetadataTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                    Toast.makeText(Audio546588.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                showTrackInfoFor(track, loadresult);
                            }
                        }
                        );
                        pendingMetadataTask = livestreammetadatatask;
                        livestreammetadatatask.execute(new String[] {track.uri});
                        return;
                    }
                    // A stream that failed before shows the title only, with an empty shoutcast
                    // section.
                    showTrackInfoFor(track, LoadResult.empty());
                    return;
                }
                pendingTrackItem = track;
                // One listener serves both asset and file tasks. It clears the pending state right
                // away and posts the dialog swap to the main handler.
                final MetadataTask.Listener metadataListener = new MetadataTask.Listener() {

                    @Override
                    public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                        pendingMetadataTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    // A missing or empty tag title falls back to the playlist
                                    // title. The description comes from the playlist item, and the
                                    // shoutcast section is blanked for files.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            }
                            );
                        }
                    }
                };
                // Assets are opened through the AssetManager. Other URIs are handed to
                // FileMetadataTask as strings.
                if (track.isAsset()) {
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(metadataListener);
                    pendingMetadataTask = assetmetadatatask;
                    try {
                        String s = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set. For example, folder music and
                        // URI a.mp3 open music/a.mp3, while an empty folder opens a.mp3 as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + s : s;
                        assetmetadatatask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        // An asset that cannot be opened ends the wait with
                        // unable_to_get_track_info instead of leaving the spinner up.
                        ioexception.printStackTrace();
                        pendingMetadataTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    Toast.makeText(Audio546588.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            }
                            );
                        }
                        return;
                    }
                }
                FileMetadataTask filemetadatatask = new FileMetadataTask(metadataListener);
                pendingMetadataTask = filemetadatatask;
                filemetadatatask.execute(new String[] {track.uri});
                return;
            }
            // No pending item, for example after a restore without one, so the spinner is posted
            // away instead of waiting forever.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
                );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                // The shuffle submenu checks Off for SEQUENTIAL and On for any other mode.
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // The repeat submenu defaults to Off and checks Single or All when the stored mode
                // is ONE_TRACK or ALL_TRACKS.
                int k = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        k = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        k = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(k);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results of the storage permission request. The request code is the one passed by
     * startRingtoneWithPermission: 1, 2 or 3 map to the RingtoneManager types for ringtone,
     * notification and alarm. pendingRingtoneType holds the track index here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // The sound is set only when the first requested permission was granted. A denial
                // does nothing visible.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are reset after any result, including codes that went to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync on restart. A finished expand is redone, and a saved
        // playlist is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio546588_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress. onPause clears the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveinstancestate) {
        super.onSaveInstanceState(saveinstancestate);
        // Saving the in-flight item lets onCreate treat the fetch as pending. The task itself is
        // not saved.
        if (pendingTrackItem != null) {
            saveinstancestate.putParcelable(STATE_KEY_PENDING_INFO, pendingTrackItem);
        }
        saveinstancestate.putString(STATE_KEY_LAST_BAD_HTML, lastBadHtml);
        saveinstancestate.putBoolean(STATE_KEY_SHOWING_INFO, showingTrackInfo);
        // The live scroll offset is read from the dialog view, because trackInfoScrollY is only
        // updated here and when the dialog is filled.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveinstancestate.putInt(STATE_KEY_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        saveinstancestate.putString(STATE_KEY_INFO_TITLE, trackInfoTitle);
        saveinstancestate.putString(STATE_KEY_INFO_ALBUM, trackInfoAlbum);
        saveinstancestate.putString(STATE_KEY_INFO_ARTIST, trackInfoArtist);
        saveinstancestate.putString(STATE_KEY_INFO_YEAR, trackInfoYear);
        saveinstancestate.putString(STATE_KEY_INFO_SHOUTCAST, trackInfoShoutcast);
        saveinstancestate.putString(STATE_KEY_INFO_DESCRIPTION, trackInfoDescription);
        saveinstancestate.putBoolean(STATE_KEY_REFRESH_PROGRESS, progressWhenReady);
        saveinstancestate.putBoolean(STATE_KEY_REFRESH_ACTION, needRefreshAction);
        saveinstancestate.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        saveinstancestate.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested blocks a second bind while the first connection is still pending.
        // Both services are bound together and unbound together in onStop.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614087.app988445.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered at most once per start, because onStop unregisters it and
        // sets its field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev614087.app988445.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev614087.app988445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev614087.app988445.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev614087.app988445.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev614087.app988445.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev614087.app988445.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Draws the controls from whatever is known. Before the service connects this shows the
        // stopped, no_track state.
        refreshPlaybackUi();
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores PLAYLIST_MODE in SERVICE_PREFERENCES and shows s as a toast when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        // When the service holds the same object as the local playlist, it is already shuffled, so
        // hasSameOrder is true and it is not shuffled twice. A separate service playlist in a
        // different order is shuffled on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle;
                if (playlist == null) {
                    reshuffle = true;
                } else {
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }


        updateShuffleIndicator(shufflemode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes the preference synchronously, so getShuffleMode reads the new
                // value immediately afterwards.
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause buttons from the service. The seek bar is
     * looked up again because onStop drops it.
     */
    private void refreshPlaybackUi() {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) {
                // Controls are disabled and reset whenever the service is absent or busy with
                // another playlist.
                if (audioService == null || !isPlayingThisPlaylist()) {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopTitleBlink();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    seekBar.setEnabled(true);
                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());
                        // The service's title is written only when no title view is cached or no
                        // real title is showing, so an error or metadata text already on screen is
                        // kept.
                        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int seekPos = audioService.getCurrentPosition();
                        String timeText;
                        // A position of -1 from the service is shown as 0:00.
                        if (seekPos != -1) {
                            seekBar.setProgress(seekPos);
                            timeText = TimeFormatter.format(seekPos);
                        } else {
                            seekBar.setProgress(0);
                            timeText = "0:00";
                        }
                        setCurrentTimeText(timeText);
                        int maxDuration = audioService.getDuration();
                        if (maxDuration != -1) {
                            setTotalTimeText(TimeFormatter.format(maxDuration));
                        } else {
                            setTotalTimeText("0:00");
                        }
                        // The progress updater starts only while playing. It reposts itself every
                        // 1000 ms and stops once playback stops.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }

                    } else {
                        seekBar.setProgress(0);
                    }
                    // A fresh listener is set on each refresh. User drags seek the service only
                    // while it plays this playlist, but the time label follows the drag either
                    // way.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(i);
                                }
                                setCurrentTimeText(TimeFormatter.format(i));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekbar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekbar) {
                        }

                    }
                    );
                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
        }


    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio546588_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled and forgotten, so startPlaylistCacheTask may run a new one
        // after the next start.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected, and resets all
        // three binding flags.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerServiceConnection);
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceBindRequested = false;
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
        // Cached views are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showInGroup(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists,
     * progressWhenReady records the request, and onCreateOptionsMenu honours it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Collapses the spinner if the item exists and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the primary
        // colour. OFF and any other mode use the plain icon in the dimmer tint.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatmode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator, commits
     * REPEAT_MODE to SERVICE_PREFERENCES and shows s as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferenceseditor = preferences.edit();
            if (preferenceseditor != null) {
                preferenceseditor.putString("REPEAT_MODE", repeatmode.name());
                preferenceseditor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // i is the control bar background and j the icon colour. -1 means that value is absent. A
        // missing icon colour makes applyToolbarColors fall back to the toolbar theme.
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(j);
    }

    /**
     * Starts playback at index i. The local current index moves first. The service is told only
     * when the adapter has an item at i and the service is bound; it gets this playlist, a zero
     * start position and no auto-resume.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(i) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service was not bound yet, the play intent is also used to bind it, and
            // onServiceConnected later refreshes the UI. Otherwise the refresh happens now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist. In every other case play shows, so exactly
        // one of the two is visible whenever both exist.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The time views are looked up lazily and cached. The current-time view is also what the
        // blink timer toggles.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
                totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives a title with whichever of artist, album and year are present. For example, "Song",
     * "Band" and "Live" become "Song (Band, Live)". Remote items get " " plus the URI, a missing
     * title falls back to the URI, and a non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Parenthesised details are added only when at least one of artist, album or year
                // is present. A bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    // Items are joined with commas in artist, album, year order. For example, with
                    // artist Band and year 1999 but no album, Song becomes Song (Band, 1999).
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info = info + ", " + album;
                        }
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    title = info + ")";
                }
                text = title;
                // Remote items get their URI after a space, so a share recipient can open the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title, the URI alone is used. Without either, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text stays empty rather than being wrapped, so callers can detect it and
        // substitute their own fallback.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * The playlist is handed over through the manager's static slot. The intent carries only the
     * file name, and the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev614087.app988445.Audio546588.PlaylistManager.action.SAVE", null,
            this, Audio546588_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app988445.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio546588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Mode preferences live in their own file, SERVICE_PREFERENCES, in private mode. List position
     * and track state use the activity's own file through getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(SERVICE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // The stored name must match a RepeatMode constant, because valueOf throws otherwise.
            // Without a stored value, OFF is the default.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        // Only when preferences are null do the playlist's mode, then the service's mode, then OFF
        // apply.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // The same pattern as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the
            // default.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or an outside tap goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Parks requestCode (1 ringtone, 2 notification, 3 alarm) and the track index, then makes sure
     * WRITE_EXTERNAL_STORAGE is granted before setting the sound. With the grant, the sound is set
     * immediately and the pending fields are cleared. Without it, the request moves to the
     * permission flow and onRequestPermissionsResult completes it.
     */
    private void startRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first. Only OK
            // goes on to the request, and the parked code is reused as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio546588.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    return;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialoginterface) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
                return;
            }
            // With no rationale needed, the system prompt is shown directly, using requestCode so
            // the result maps back to a sound type.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Each request code is translated to its RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM_SOUND:
                setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Parks the same request as startRingtoneWithPermission, then explains why system settings
     * must be writable. OK opens the system page, and onActivityResult with request code 50
     * resumes the request. Cancel, back and other buttons reset both fields to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The data URI points the settings page at this application's own
                            // package entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev614087.app988445"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            return;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialoginterface) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * i is a playlist index and j a RingtoneManager type. External storage must be mounted, the
     * playlist present, the index valid, and the track not a live stream. A ringtone also needs a
     * phone radio. Each failed check shows its own toast, and a passing request goes to
     * SetRingtoneService with the item, folder and type.
     */
    private void setRingtoneOfType(int i, int j) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(j)),
                            Toast.LENGTH_LONG).show();
                    } else
                    if (!hasPhoneRadio() && j == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone makes no sense without telephony, while notification and
                        // alarm sounds are still allowed on such devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614087.app988445.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(j)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The cases follow the RingtoneManager constants: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2
     * and TYPE_ALARM is 4. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i)  {
        int j;

        switch (i)
        {
            case 1:
                j = R.string.ringtone;
                break;

            case 2:
                j = R.string.notification_sound;
                break;

            case 4:
                j = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(j);
    }

    private boolean canWriteSettings() {
        boolean flag;
        // Before Android M there is no runtime write-settings grant, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = Settings.System.canWrite(this);
        } else {
            flag = true;
        }
        return flag;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonymanager != null) {
            // Only an explicit PHONE_TYPE_NONE counts as no radio. A missing TelephonyManager is
            // treated as having one.
            if (telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        // Holds when the service is bound and its playlist has the same identity as the local one.
        // Most player broadcasts and controls are gated on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isChangedHtml(String s) {
        // A null URI never counts as changed, so no stream lookup starts for it. Any other URI
        // does, unless it matches the last failed lookup.
        return s != null && !s.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // The file is checked at the path the cache service builds from the entry's name. Without
        // a bound service or with an empty name, the answer is false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // One Toast is reused, so rapid mode changes replace the message instead of stacking
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its playback position. The index is carried
     * over only when the service holds the same playlist identity but not the local object. A
     * service on some other playlist is left untouched. A matching service playlist passes only
     * its player state. A service with no playlist simply receives the new one.
     */
    private void playlistSwapHelper(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while its item still equals the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first by item, then by URI. For example, a track at index 3 that now
                    // sits at index 5 after a reload is found at 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets rows in the new list show playing or paused
                // immediately.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void resetProgress() {
        // Looks up the seek bar again if onStop dropped it, then zeroes it and the elapsed-time
        // label.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIndicators() {
        // Reads both modes through the preference getters so the indicators show the stored
        // choices.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved. -1, which means no row is fully visible, is stored
        // as 0.
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == -1) {
            i = 0;
        }
        // Activity.getPreferences uses a file private to this activity, which is different from
        // the SERVICE_PREFERENCES file behind the private getPreferences().
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt(PREF_KEY_LIST_INDEX, i);
                if (playlist != null) {
                    // Player state and current index are saved only when a playlist exists, next
                    // to the list index.
                    editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Attaches the current playlist to the list, creating the adapter the first time, then starts
     * the cache pass, restores the saved scroll position and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546588));
        } else {
            AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audiolistadapter != null) {
                audiolistadapter.setPlaylist(playlist);
            }
        }
        // The cache pass starts only if the cache service is already bound. Otherwise
        // cacheServiceConnection starts it on connect.
        startPlaylistCacheTask();
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            // Scrolls back to the row saved by savePlaylistState, defaulting to the first row.
            int i = sharedpreferences.getInt(PREF_KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist != null && audioService != null) {
            // An autoplay index from the launching intent plays only when the service is stopped,
            // or paused on another playlist. It is consumed either way, so it fires at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            if (autoPlayPending)
            {
                // A pending autoplay from the start of the list follows the same
                // stopped-or-paused-elsewhere rule.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }


    /**
     * Holds the one running or finished cache pass. It is cleared only in onStop, so later calls
     * to startPlaylistCacheTask during the same start do nothing.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Runs the cache pass once both the playlist and the cache service are there.
     */
    private void startPlaylistCacheTask() {
        if (playlist != null && audioCacheService != null && playlistCacheTask == null) {
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.owner = this;
            playlistCacheTask.execute();
        }
    }

    /**
     * Routes the control bar buttons. Play, pause and stop go to the bound service. Prev and next
     * use the service while it plays this playlist, and otherwise only move the local current
     * index. The shuffle and repeat indicators cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before play, so pressing play here takes
                    // over from whatever it was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev614087.app988445.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app988445.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (i == R.id.prev) {
                // Without playback of this playlist, prev and next just move the highlighted
                // current track and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Set from the default display's rotation in onCreate and -1 until then.
     */
    private int displayRotation = -1;


    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shufflemode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only switches to the brighter primary
                // colour. Other modes reset the drawable and use the dimmer tint.
                case SHUFFLE:
                    imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    @Override
    public void onItemClick(int i) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (i >= 0) {
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a per-track menu whose item id is the track index i and whose group id selects the
     * action handled in onContextItemSelected. Invalid indexes get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                // Track info, group 6, is offered only when the item exists. A null item gets only
                // a generic header.
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneOfType.
            if (ringtoneEnabled && hasPhoneRadio()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries, for cacheable non-live tracks, follow the cache state
            // and the service's current track.
            if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                // Without a bound cache service, every track counts as NONE and uncached, so only
                // the download entries and start over appear.
                CacheItem.CacheState cachestate = audioCacheService != null
                        ? audioCacheService.getCacheItem(audioitem.uri).state : CacheItem.CacheState.NONE;
                boolean cached = audioCacheService != null && audioCacheService.isCached(audioitem.uri);
                boolean downloading = cachestate == CacheItem.CacheState.QUEUED || cachestate == CacheItem.CacheState.DOWNLOADING;
                // Download entries are offered only when the track is neither cached nor queued or
                // downloading. Cancel is offered only during a download, and play and delete only
                // once cached.
                if (!cached && !downloading) {
                    contextmenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                    contextmenu.add(12, i, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    contextmenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cached) {
                    contextmenu.add(14, i, 0, R.string.audio_context_menu_play);
                }
                // Resume, pause and stop are offered only for the service's current track in this
                // playlist and depend on whether it is paused or playing.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(i)) {
                    if (audioService.isPaused()) {
                        contextmenu.add(15, i, 0, R.string.audio_context_menu_resume);
                    }
                    if (audioService.isPlaying()) {
                        contextmenu.add(16, i, 0, R.string.audio_context_menu_pause);
                    }
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        contextmenu.add(17, i, 0, R.string.audio_context_menu_stop);
                    }
                }
                // Start over is always offered for cacheable, non-live tracks.
                contextmenu.add(18, i, 0, R.string.audio_context_menu_start_over);
                if (cached) {
                    contextmenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
                }
            }

        }
    }

    private void setTrackTitle(String s) {
        // The text is stored even when no view is found, so onSaveInstanceState and the no_track
        // comparisons still see it.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void stopTitleBlink() {
        // Blinking stops only when the time view is known, and the view is forced visible so it
        // never stays hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Keys under which onSaveInstanceState stores state and onCreate restores it.
     */
    private static final String STATE_KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_KEY_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private static final String SERVICE_PREFERENCES = "com.mivorio.dev614087.app988445.AudioActivity";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";
    /**
     * Ids of the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final String STATE_KEY_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_KEY_PENDING_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final int DIALOG_PROGRESS = 3;
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Cache bookkeeping files. The cache service uses CACHE_FILE_NAME as its current file and
     * merges PREF_FILE_NAME into it on connect.
     */
    private static final String PREF_FILE_NAME = "Audio546588_cache.dat";
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Intent extra with a track index to autoplay on a fresh launch. -1 means none.
     */
    private static final String EXTRA_AUTOPLAYTRACK = "AutoPlayTrack";
    /**
     * Permission request codes. 1–3 match the context menu groups for ringtone, notification and
     * alarm, and 50 marks the return from the write-settings page.
     */
    private static final int REQUEST_CODE_RINGTONE   = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final String PLAYLIST_FILENAME = "Audio546588_playlist.json";
    private static final String THEME_MATERIAL = "material";
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private static boolean enabled = true;
    private AudioCacheApi pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int defaultAccentColor = -1;
    /**
     * The parked ringtone request while permission is sought. The first holds the request code 1–3
     * and the second the track index. -1 means nothing is parked.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * The bound playback service. It is null before the connection and after onDestroy, so nearly
     * every use is null-guarded.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryIconColor = 0xdfffffff;
    private int tintIconColor = 0xdfffffff;
    /**
     * serviceBound is true only after onServiceConnected. serviceBindRequested covers the gap
     * between bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean textBlinkOn = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread that
     * owns the views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * -1 means no autoplay. refreshPlaylistView and onServiceConnected each consume it once.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceRef. The UI is refreshed at
            // once, and a paused playback of this playlist starts the blink.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this same playlist, the activity adopts the
                // service's object so both share one current index and order. If the service's
                // playlist is empty or missing, it receives ours instead.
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
                // Launch autoplay runs here as well, since the playlist may have arrived before
                // the service. Both flags are cleared after one attempt.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // On connect, the cache file is selected, the older PREF_FILE_NAME data is merged in,
            // and the cache pass starts if the playlist is ready.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(CACHE_FILE_NAME);
            audioCacheService.mergeCache(PREF_FILE_NAME);
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };
    /**
     * Each tick flips the elapsed-time label between visible and invisible, which shows a paused
     * state. stopTitleBlink and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (textBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    } );

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself after 1000 ms
     * while playing. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int i = audioService.getCurrentPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Track info shown in the dialog and saved across recreation. showingTrackInfo is true while
     * that dialog should be on screen.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running metadata fetch and its item. Both are null when no fetch is in progress, and
     * cleared on success, failure or cancel.
     */
    MetadataTask pendingMetadataTask;
    AudioItem pendingTrackItem;
    /**
     * URI of the last stream whose metadata lookup failed, so it is not queried again. It is
     * volatile because a task listener writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the refresh spinner was requested before the menu item existed.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private String statusText;
    private boolean playlistExpandable;
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen. It may be the same object as the service's playlist after
     * onServiceConnected or playlistSwapHelper.
     */
    private Playlist playlist;

    /**
     * Ends a stream metadata fetch. The pending state is cleared at once, and the dialog swap is
     * posted to mainHandler so it runs on the main thread.
     */
    private void showTrackInfoFor(final AudioItem track, final LoadResult loadresult)
    {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    showTrackInfo(track, loadresult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isChangedHtml(track.uri);
                }
            }
            );
        }
    }

    /**
     * Fills the info fields for a stream. An empty result gives just the playlist title and a
     * blank shoutcast section. Artist, album and year are always blanked, and the description
     * comes from the item.
     */
    private void showTrackInfo(final AudioItem track, final LoadResult loadresult)
    {
        if (loadresult == null || loadresult == LoadResult.empty())
        {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        } else
        {
            // The stream's song title is placed under the playlist title after a blank line. For
            // example, Radio X with song Tune becomes Radio X, an empty line, then Tune.
            String lineSeparator = System.getProperty("line.separator");
            if (loadresult.getSongTitle().length() > 0)
            {
                trackInfoTitle = track.title + lineSeparator + lineSeparator + loadresult.getSongTitle();
            } else
            {
                trackInfoTitle = track.title;
            }
            String onlineText;
            // Any non-zero online value counts as online.
            if (loadresult.online != 0)
            {
                onlineText = getString(R.string.metadata_status_online);
            } else
            {
                onlineText = getString(R.string.metadata_status_offline);
            }
            String currentListeners = getString(R.string.metadata_current_listeners,
                Integer.valueOf(loadresult.currentListeners), Integer.valueOf(loadresult.uniqueListeners));
            String peakText = getString(R.string.metadata_peak_listeners,
                Integer.valueOf(loadresult.peakListeners));
            String maxText = getString(R.string.metadata_max_listeners,
                Integer.valueOf(loadresult.maxListeners));
            String bitrateText = getString(R.string.metadata_bitrate,
                Integer.valueOf(loadresult.bitrate));

            // Five lines in order: online status, current and unique listeners, peak, maximum, and
            // bitrate.
            trackInfoShoutcast = (new StringBuilder()).append(onlineText).append(lineSeparator).append(currentListeners).append(lineSeparator).append(peakText).append(lineSeparator).append(maxText).append(lineSeparator).append(bitrateText).toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the screen layout. onCreate relies on it containing the recycler,
        // the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

}
