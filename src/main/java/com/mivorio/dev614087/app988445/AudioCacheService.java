/*
 * Runs an Android service that keeps an in-memory map of audio downloads for one named cache file
 * at a time and coordinates helper services that download, load, save and update those cache
 * files. Requests arrive as onStartCommand intents or as direct calls through the bound
 * AudioCacheApi. Downloads go to FileDownloader, and their results come back as local broadcasts
 * that four inner receivers handle: they update the map, re-broadcast events under this service's
 * own actions and lower a shared active-download counter. Each enqueue raises that counter and
 * enters foreground mode; when it drains to zero, the map is saved if it changed and the
 * foreground notification is removed. A static registry holds maps by file name, and loadingFile
 * and savingFile stop a second load or save of a name that is already recorded as in flight.
 */
package com.mivorio.dev614087.app988445;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both started-service intents and bound callers; both paths act on the same cacheMap field
 * and counters, all on the main thread where the service's callbacks and local broadcasts run.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it is shared by every instance of the service and outlives one. It stays null
     * until the first registration, which is why getCacheMap treats a null registry as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null name is ignored. A null map removes the name's entry, and a non-null map
     * replaces any earlier one. For example, registering "a" twice keeps only the second map, and
     * registerCacheMap("a", null) then leaves no entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;

        // Created lazily on the first registration; a ConcurrentHashMap does not accept null keys
        // or values, which the guards above and below keep out.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;

        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name. switchCache and the merge path use that null to tell a name with no
     * map yet from a known one.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;

        return cacheMaps.get(filename);
    }

    /**
     * Name of the cache file the live cacheMap belongs to; it is "" until setCurrentFile picks
     * one, and "" is the value the empty-name fallbacks in onStartCommand test for.
     */
    private String currentFile = "";
    /**
     * Name of a file to load once the running save ends; the saver receiver starts it on success,
     * cancel or error, and loadFile clears it when it starts that name.
     */
    private String queuedFile = "";
    /**
     * Name of the load in flight, or "" once its result arrives; onCreate sets it to "" so the
     * equality checks in loadFile and the loader receiver compare against a string.
     */
    private String loadingFile;
    /**
     * Name of the save in flight, or "" once the saver reports. While set, startSave ignores
     * another request for the same name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional observer that is told of each status change after the local broadcast goes out.
     */
    private StatusListener listener;
    /**
     * Millisecond clock times. The map counts as changed when the last change is later than the
     * last confirmed save, for example a change at 5000 with a save at 4000.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Given to every map this service owns, so a map's own deletions end up as either a DELETED
     * broadcast or an error broadcast carrying the formatted message with the local path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (name, localFile, deleted) -> {
        if (deleted) {
            broadcastDeleted(name, localFile);
        }
        else {
            broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, localFile));
        }
    };

    /**
     * The live map. switchCache, the merge branch and onCreate replace it, and onDestroy sets it
     * to null, so every public method checks it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Every status change stamps lastChangeTime first, so any item update marks the map as needing
     * a save before observers hear of it.
     */
    private StatusListener statusCallback = (name, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatus(name, status);
        if (listener != null)
            listener.onStatusChanged(name, status);
    };

    /**
     * The test is strictly greater, so a change stamped in the same millisecond as the last save
     * counts as saved.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves under currentFile, so it must run while currentFile still names the map in
     * cacheMap. It runs when the download counter drains and in onDestroy.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Empty names and null maps are ignored. The map is registered under the name before the saver
     * starts, because the intent carries only the name. ContextCompat starts the saver as a
     * foreground service on API 26 and later and as a plain service below that.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMap == null)
            return;

        // Skip a request for a name whose save is already running; the saver receiver clears
        // savingFile on every outcome, and the next save is accepted after that.
        if (filename.equals(savingFile))
            return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Writes a "notfound_<name>" flag into the private "AudioCacheService" preferences; mergeCache
     * reads it and stops asking the loader for that name. apply() writes to disk asynchronously,
     * but later reads in the process see the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;

        final SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
            return;
        edit.putBoolean("notfound_" + filename, true);
        edit.apply();
    }

    /**
     * Makes filename current in one of two ways. With no registered map, a fresh map is created,
     * registered and filled later by the loader. When the LOADED result comes back, this method
     * runs again with transfer true: if the registry then holds a different map under the name,
     * the current entries are merged into it and it becomes current. With an existing registered
     * map, the callbacks are reattached and, if transfer is set, the old map's entries are merged
     * in. currentFile is updated last in both cases.
     */
    private void switchCache(String filename, boolean transfer) {
        final AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusCallback = statusCallback;
            if (transfer && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    /**
     * Keeps the text after the last separator: "/x/y/clip.mp3" gives "clip.mp3". A backslash is
     * searched only when there is no forward slash, a path with neither comes back unchanged, and
     * null gives "".
     */
    private static String getFileNameFromPath(String path) {
        if (path == null)
            return "";
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            path = path.substring(index + 1);
        return path;
    }

    /**
     * Handles the downloader's broadcasts for every cache file. A result is acted on when it
     * belongs to the current file, or when the live map still tracks its URI; otherwise most
     * actions drop it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // The download counts as current only if its recorded cache file is the one now
            // current; a result without that extra is never current.
            boolean current = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if (FILE_DOWNLOADING_ACTION.equals(action)) {

                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if (file == null || file.length() <= 0) {
                    return;
                }
                // A download started under another cache file, for a URI the live map does not
                // know, is left alone here.
                if (!current && !cacheMap.isTracked(file)) {
                    return;
                }

                String localFilePath = intent.getStringExtra(EXTRA_TO_PATH);
                // addPending is harmless if enqueueDownload already added the URI, because the set
                // ignores duplicates.
                cacheMap.setStatus(file, CacheItem.CacheState.DOWNLOADING);
                addPending(file);
                broadcastDownloading(file, localFilePath);
            }

            if (FILE_DOWNLOADED_ACTION.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if (file == null || file.length() <= 0) {
                    return;
                }
                // Updates the live map first; a download that is both foreign and tracked also
                // goes through the forwarding block below.
                if (current || cacheMap.isTracked(file)) {
                    String localFilePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setDownloaded(file, true);
                    cacheMap.setStatus(file, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay is honoured only when a PendingIntent came with the result. A
                    // cancelled PendingIntent is ignored, so the download still completes
                    // normally.
                    final boolean playWhenDone = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (playWhenDone) {
                        final PendingIntent onDownloaded = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (onDownloaded != null) {
                            try {
                                onDownloaded.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Whether to lower the counter must be decided before the URI is removed from
                    // the pending set, since isPending turns false afterwards.
                    boolean decrement = current || isPending(file);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(file, localFilePath);
                    // The counter is clamped at zero. Reaching zero saves a changed map and
                    // removes the foreground notification, because stopForeground(true) also
                    // removes it.
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!current) {
                    // The download belongs to another cache file.
                    String localFilePath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Record the downloaded item in the cache file that requested it.
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                            file != null && file.length() > 0 &&
                            localFilePath != null && localFilePath.length() > 0) {
                        // The new intent targets AudioCacheUpdater with its own action, copies
                        // every downloader extra, and then overrides the cache name, key and path.
                        Intent update = new Intent(SET_DOWNLOADED_ACTION, null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            update.putExtras(intent.getExtras());
                        }
                        // The autoplay intent was already sent above when the current map tracks
                        // the URI.
                        if (cacheMap.isTracked(file))
                            update.removeExtra(EXTRA_AUTOPLAY);
                        // EXTRA_KEY and EXTRA_PATH are the same extra names that
                        // AudioCacheUpdaterReceiver reads from the updater's results.
                        update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                        update.putExtra(EXTRA_KEY, file);
                        update.putExtra(EXTRA_PATH, localFilePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, update);
                    }
                }
            }

            if (FILE_PROGRESS_ACTION.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if (file == null || file.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.isTracked(file)) {
                    return;
                }

                // Missing byte counts default to 0. With total and progress both 0 and
                // indeterminate off, NotificationCompat shows no progress bar.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String localFilename = getFileNameFromPath(intent.getStringExtra(EXTRA_TO_PATH));

                // The builder is cached and reused, so this content text stays on it until
                // enqueueDownload sets it back to "".
                final NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText(localFilename)
                        .setProgress((int)total, (int)progress, false);

                final Notification notification =
                        builder.build();

                // Posting under the same id as the foreground notification updates that
                // notification in place instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if (FILE_CANCELLED_ACTION.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if (file == null || file.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.isTracked(file)) {
                    return;
                }
                // The item's status changes whenever the URI passes the check above. The counter
                // falls only for downloads this service is still counting, which is the same rule
                // the DOWNLOADED branch uses.
                cacheMap.setStatus(file, CacheItem.CacheState.CANCELLED);
                if (current || isPending(file)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // A failure sends the downloader's message when one is present, and a generic error
            // without an item otherwise.
            if (FILE_ERROR_ACTION.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if (file == null || file.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.isTracked(file)) {
                    return;
                }
                cacheMap.setStatus(file, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0)
                    broadcastErrorMessage(file, errorMessage);
                else
                    broadcastError();
                if (current || isPending(file)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results for both plain loads and merge-and-delete requests from
     * mergeCache; the merge flag in each broadcast decides which path applies.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED_ACTION.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean result = false;
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge path: the loaded map of another file takes over the current entries,
                // becomes current, and is stored under currentFile. The source file is then
                // deleted from disk, flagged as not found and removed from the registry. For
                // example, current "a" and merged "b" end with the registry holding "a" mapped to
                // b's loaded map plus a's entries, and no entry for "b".
                if (merge) {
                    if (filename == null || filename.length() <= 0 ||
                            filename.equals(currentFile))
                        return;

                    final AudioCacheMap newMap = getCacheMap(filename);
                    if (newMap == null)
                        return;

                    // The loaded map needs this service's callbacks before it becomes current,
                    // otherwise its status changes would neither mark the map dirty nor be
                    // broadcast.
                    newMap.deleteCallback = deleteCallback;
                    newMap.statusCallback = statusCallback;

                    if (newMap != cacheMap && cacheMap != null) {
                        newMap.merge(cacheMap);
                    }

                    cacheMap = newMap;
                    registerCacheMap(currentFile, cacheMap);

                    // The source cache file lives in the app's private files directory; it is
                    // deleted in the background, and the merge goes on whatever the outcome.
                    final File file = getFileStreamPath(filename);
                    final String localFile = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                                deleted -> {
                                    // The outcome of deleting the merged cache file is not used.
                                });
                        task.execute(localFile);
                    }

                    // The flag is written even if the delete fails, so mergeCache will not request
                    // the same file again.
                    markNotFound(AudioCacheService.this, filename);

                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }

                    result = true;
                }
                else if (filename.equals(currentFile)) {
                    switchCache(filename, true);
                    if (filename.equals(queuedFile)) {
                         queuedFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }

                // Only the merge branch sets result; the plain-load branch has already broadcast
                // for itself.
                if (result) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
            }

            // A cancel is reported only for the load that is recorded as in flight.
            if (LOADER_CANCELLED_ACTION.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }

            // A missing file during a merge just sets the not-found flag, so it is never merged
            // again. A missing file on a plain load that is in flight is reported as a generic
            // error.
            if (LOADER_FILE_NOT_FOUND_ACTION.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            // Errors from merge loads are silent; only the plain load in flight is reported.
            if (LOADER_ERROR_ACTION.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests that the downloader receiver forwards for
     * other cache files. Trace: a URI enqueued under "a" is pending; the user switches to "b",
     * whose map does not track it. DOWNLOADED then skips the map update and forwards the item, and
     * this receiver clears the pending entry and lowers the counter when SAVED arrives.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED_ACTION.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_KEY);
                if (file == null || file.length() <= 0)
                    return;

                final String localFilePath = intent.getStringExtra(EXTRA_PATH);

                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The autoplay extra survives only when the live map did not track the URI, so the
                // PendingIntent is sent once across both receivers.
                if (autoplay) {
                    final PendingIntent onPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (onPlay != null) {
                        try {
                            onPlay.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }
                // If the downloader receiver already handled the URI, it is no longer pending, and
                // the else branch only re-broadcasts it.
                if (isPending(file)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(file, localFilePath);
                    // Decrement the number of active downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(file, localFilePath);
                }
            }
            // A cancelled or failed update still releases the download's share of the counter,
            // without any broadcast of its own.
            if (UPDATER_CANCELLED_ACTION.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_KEY);
                if (file == null || file.length() <= 0)
                    return;
                if (isPending(file)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Decrement the number of active downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if (UPDATER_ERROR_ACTION.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_KEY);
                if (file == null || file.length() <= 0)
                    return;
                if (isPending(file)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(file);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Decrement the number of active downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the save recorded in savingFile. Every outcome clears savingFile and then
     * starts the queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save the map still counts as changed and the next drain or onDestroy tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if (SAVER_CANCELLED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if (SAVER_ERROR_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Extra keys shared with the helper services and with receivers of this service's broadcasts;
     * both sides must use these exact strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app988445.extra.";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";

    /**
     * Actions accepted by onStartCommand; START only starts the service, and SET_ITEM is accepted
     * but does nothing there.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app988445.AudioCache.action.";
    private static final String START_SERVICE_ACTION = ACTION_PREFIX + "START";
    private static final String SAVE_AUDIO_CACHE_ACTION = ACTION_PREFIX + "SAVE_CACHE";
    private static final String LOAD_AUDIO_CACHE_ACTION = ACTION_PREFIX + "LOAD_CACHE";
    private static final String SET_CACHED_ITEM_ACTION = ACTION_PREFIX + "SET_ITEM";
    private static final String DOWNLOAD_FILE_ACTION = ACTION_PREFIX + "DOWNLOAD";
    private static final String DELETE_FILE_ACTION = ACTION_PREFIX + "DELETE";

    /**
     * Broadcasts that FileDownloader sends, matched by FileDownloaderReceiver, and the action this
     * service sends to FileDownloader to cancel a download.
     */
    private static final String DOWNLOADER_BROADCAST_PREFIX = "com.mivorio.dev614087.app988445.FileDownloader.broadcast.";
    private static final String FILE_DOWNLOADING_ACTION = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING";
    private static final String FILE_DOWNLOADED_ACTION = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED";
    private static final String FILE_PROGRESS_ACTION = DOWNLOADER_BROADCAST_PREFIX + "PROGRESS";
    private static final String FILE_CANCELLED_ACTION = DOWNLOADER_BROADCAST_PREFIX + "CANCELLED";
    private static final String FILE_ERROR_ACTION = DOWNLOADER_BROADCAST_PREFIX + "ERROR";
    private static final String DOWNLOAD_CANCEL_ACTION = "com.mivorio.dev614087.app988445.FileDownloader.action.CANCEL";

    /**
     * Result broadcasts from the saver, loader and updater services, each matched by its own
     * receiver registered in onCreate.
     */
    private static final String SAVER_BROADCAST_PREFIX = "com.mivorio.dev614087.app988445.AudioCacheSaver.broadcast.";
    private static final String SAVER_SAVED_ACTION = SAVER_BROADCAST_PREFIX + "SAVED";
    private static final String SAVER_CANCELLED_ACTION = SAVER_BROADCAST_PREFIX + "CANCELLED";
    private static final String SAVER_ERROR_ACTION = SAVER_BROADCAST_PREFIX + "ERROR";

    private static final String LOADER_BROADCAST_PREFIX = "com.mivorio.dev614087.app988445.AudioCacheLoader.broadcast.";
    private static final String LOADER_LOADED_ACTION = LOADER_BROADCAST_PREFIX + "LOADED";
    private static final String LOADER_FILE_NOT_FOUND_ACTION = LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED_ACTION = LOADER_BROADCAST_PREFIX + "CANCELLED";
    private static final String LOADER_ERROR_ACTION = LOADER_BROADCAST_PREFIX + "ERROR";

    private static final String UPDATER_BROADCAST_PREFIX = "com.mivorio.dev614087.app988445.AudioCacheUpdater.broadcast.";
    private static final String UPDATER_SAVED_ACTION = UPDATER_BROADCAST_PREFIX + "SAVED";
    private static final String UPDATER_CANCELLED_ACTION = UPDATER_BROADCAST_PREFIX + "CANCELLED";
    private static final String UPDATER_ERROR_ACTION = UPDATER_BROADCAST_PREFIX + "ERROR";
    private static final String SET_DOWNLOADED_ACTION = "com.mivorio.dev614087.app988445.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Broadcasts this service sends to the rest of the app about cache events.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app988445.AudioCache.broadcast.";
    private static final String CACHE_DOWNLOADING_ACTION = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String CACHE_DOWNLOADED_ACTION = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String CACHE_ALREADY_IN_ACTION = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    private static final String CACHE_DELETED_ACTION = BROADCAST_PREFIX + "DELETED";
    private static final String CACHE_LOADED_ACTION = BROADCAST_PREFIX + "LOADED";
    private static final String CACHE_CANCELLED_ACTION = BROADCAST_PREFIX + "CANCELLED";
    private static final String CACHE_ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
    private static final String CACHE_SAVED_ACTION = BROADCAST_PREFIX + "SAVED";
    private static final String STATUS_CHANGE_ACTION = BROADCAST_PREFIX + "STATUS_CHANGE";

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run; all traffic
     * stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Every outgoing intent adds CATEGORY_DEFAULT, so it matches filters that, like the ones in
     * onCreate, list that category; an intent category missing from a filter stops the match.
     */
    private void broadcastDownloading(String file, String localFilePath) {
        final Intent intent = new Intent();
        intent.setAction(CACHE_DOWNLOADING_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, localFilePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String file, String localFilePath) {
        final Intent intent = new Intent();
        intent.setAction(CACHE_DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, localFilePath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyIn(String file, String localFilePath) {
        final Intent intent = new Intent();
        intent.setAction(CACHE_ALREADY_IN_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, localFilePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String file, String localFilePath) {
        final Intent intent = new Intent();
        intent.setAction(CACHE_DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, localFilePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(CACHE_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(CACHE_CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(CACHE_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, and the item goes under EXTRA_FILE rather
     * than EXTRA_FROM_URI.
     */
    private void broadcastStatus(String filename, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastFileError and broadcastErrorMessage; an empty EXTRA_FILE
     * marks an error that is not tied to an item.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(CACHE_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastFileError(String file) {
        final Intent intent = new Intent();
        intent.setAction(CACHE_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the item key and a readable message under the shared error action.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(CACHE_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * URIs that have been handed to the downloader and whose outcome is still owed. The set is
     * null when empty, and every removal path resets it to null when it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground; each enqueue raises it, and each
     * outcome lowers it with a floor of zero.
     */
    private int activeDownloads = 0;

    /**
     * ArraySet ignores duplicates, so a repeated DOWNLOADING broadcast for a URI added at enqueue
     * time leaves the set unchanged.
     */
    private void addPending(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Null inputs and an empty set both give false.
     */
    final boolean isPending(String file) {
        return pendingDownloads != null &&
                file != null &&
                pendingDownloads.contains(file);
    }
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused for the foreground and progress notifications. The channel id it names
     * must already exist on API 26 and later, which onCreate ensures. Fields set by callers stay
     * on the builder between builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which callers reach the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A static field, so this directory under the app's files folder applies to every
        // AudioCacheMap, including ones created before this line.
        AudioCacheMap.cacheDirPath = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one uses low importance, is hidden on
        // the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced first, so the status callback is attached
        // to a map this service owns.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.statusCallback = statusCallback;

        // Each receiver is created and registered only if its field is null; onDestroy resets the
        // fields to null.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(FILE_DOWNLOADED_ACTION);
            filter.addAction(FILE_DOWNLOADING_ACTION);
            filter.addAction(FILE_PROGRESS_ACTION);
            filter.addAction(FILE_CANCELLED_ACTION);
            filter.addAction(FILE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(SAVER_SAVED_ACTION);
            filter.addAction(SAVER_CANCELLED_ACTION);
            filter.addAction(SAVER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" instead of null keeps startSave's and the receiver's name
                // checks working the same way on the first save.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(LOADER_LOADED_ACTION);
            filter.addAction(LOADER_FILE_NOT_FOUND_ACTION);
            filter.addAction(LOADER_CANCELLED_ACTION);
            filter.addAction(LOADER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(UPDATER_SAVED_ACTION);
            filter.addAction(UPDATER_CANCELLED_ACTION);
            filter.addAction(UPDATER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no helper result changes state while shutdown runs.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveIfChanged runs below, so a save still recorded for
            // the same name does not block the final save.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save registers the map by name before the callbacks are detached, so the saver can
        // still find it after this service is gone.
        saveIfChanged();
        if (cacheMap != null) {
            // A map left in the static registry must not call back into a destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it, so it
        // is not restarted with a null intent.
        final String action = intent.getAction();
        if (action.equals(START_SERVICE_ACTION)) {
            // Starting the service needs no further work.
        }
        else if (action.equals(SAVE_AUDIO_CACHE_ACTION)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file. When no file is current either, the
            // empty name reaches startSave, which ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, a save is skipped while the map has no change newer than
            // the last save.
            if (!onlyIfChanged || isDirty())
                saveCache(filename);
        }
        else if (action.equals(LOAD_AUDIO_CACHE_ACTION)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        }
        else if (action.equals(SET_CACHED_ITEM_ACTION)) {
            // Not handled here.
        }
        else if (action.equals(DOWNLOAD_FILE_ACTION)) {
            enqueueDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if (action.equals(DELETE_FILE_ACTION)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return START_NOT_STICKY;
    }

    /**
     * Ignores empty names and a name already loading. loadingFile is set before the loader starts
     * so a repeat call is caught. The outcome arrives as a LOADER_* broadcast that clears
     * loadingFile again.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFile))
            return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Asks the loader to fold another cache file into the current one. Names flagged as not found
     * and the current name itself are skipped; the loader's answer goes to the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean found = true;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    found = !prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (found && !filename.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * With a current file set, its map is registered and saved under the old name, and the new
     * name then starts without a merge. With no current file yet, the entries gathered so far are
     * merged into the new name's map. For example, from "" to "a" keeps earlier entries; from "a"
     * to "b" saves a and loads b on its own. The same name is a no-op.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile))
                    return;

                if (currentFile != null && currentFile.length() > 0) {
                    registerCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                }
                else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * These setters forward to the live map and do nothing after onDestroy; any resulting status
     * change reaches statusCallback and marks the map dirty.
     */
    public final void setFlagged(String file, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(file, flag);
        }
    }

    public final void setStatus(String file, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(file, status);
        }
    }

    public final void setProgress(String file, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(file, progress);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no completion intent.
     */
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or handed to the
     * downloader; it returns false when storage is unreadable or when there is no map or URI. A
     * pending URI returns at once without touching the counter. Example: two new URIs raise the
     * count to 2; the first DOWNLOADED lowers it to 1, and the second lowers it to 0, which saves
     * the map and leaves the foreground.
     */
    public final boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent onDownloaded) {
        if (isPending(fromURI))
            return true;

        final Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        // The counter and the foreground state change before any checks; the cached and
        // no-storage returns below and every later result from the downloader or updater lower
        // the count again.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // A URI the map lists as cached is re-downloaded if its file has gone from disk, and
            // always when overwrite is set.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                // Already cached.
                String path = cacheMap.getCachedPath(fromURI);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                    broadcastAlreadyIn(fromURI, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                    return true;
                }
            }

            if (!NetworkUtils.isStorageReadable()) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return false;
            }

            // Setting QUEUED fires the status callback, so the map counts as changed from this
            // point.
            cacheMap.setStatus(fromURI, CacheItem.CacheState.QUEUED);

            // mkdirs leaves an existing directory alone, and its result is not checked.
            File cachePath = new File(cacheMap.getCacheDirPath());
            cachePath.mkdirs();

            // The path is stored in the map first and then read back with getCachedPath, so the
            // downloader writes to the path the map will report.
            String localFilePath = cacheMap.createLocalPath(fromURI);
            cacheMap.setLocalPath(fromURI, localFilePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromURI);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getCachedPath(fromURI));
            // Asks for audio and lists text/html as unacceptable. The current file name lets each
            // result be matched against currentFile in FileDownloaderReceiver.
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (onDownloaded != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, onDownloaded);
            intent.putExtra(EXTRA_OVERWRITE, overwrite);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

            startService(intent);
            addPending(fromURI);

            return true;
        }

        return false;
    }

    /**
     * Sends the cancel request straight to FileDownloader. The counter is lowered later, when its
     * FILE_CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(key);
            // Only queued or running downloads can be cancelled.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOAD_CANCEL_ACTION, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, no URI, unreadable storage, or the URI is not cached.
     * Otherwise it returns true before deletion finishes, and the outcome comes as a DELETED or
     * error broadcast. An empty cached path returns true with nothing changed; a file already gone
     * just resets the item to not downloaded and READY.
     */
    public final boolean deleteCached(String fileURI) {
        if (cacheMap == null)
            return false;

        if (fileURI == null || fileURI.length() <= 0)
            return false;

        if (!NetworkUtils.isStorageReadable())
            return false;

        if (!cacheMap.isCached(fileURI))
            return false;

        String path = cacheMap.getCachedPath(fileURI);
        if (path == null || path.length() <= 0)
            return true;

        final File file = new File(path);
        if (!file.exists()) {
            cacheMap.setDownloaded(fileURI, false);
            cacheMap.setStatus(fileURI, CacheItem.CacheState.READY);
            return true;
        }

        FileDeleteTask task = new FileDeleteTask(
                deleted -> {
                    if (deleted) {
                        cacheMap.setDownloaded(fileURI, false);
                        cacheMap.setStatus(fileURI, CacheItem.CacheState.READY);
                        broadcastDeleted(fileURI, path);
                    }
                    else {
                        broadcastErrorMessage(fileURI, getString(R.string.unable_to_delete_file, path));
                    }
                }
            );
        task.execute(path);

        return true;
    }

    /**
     * These queries read the live map and fall back to an empty item, false or "" once onDestroy
     * has set the map to null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isTracked(String file) {
        if (cacheMap != null)
            return cacheMap.isTracked(file);
        return false;
    }

    public final boolean isCached(String fileURI) {
        if (cacheMap != null)
            return cacheMap.isCached(fileURI);
        return false;
    }

    public final String getCachedPath(String fileURI) {
        if (cacheMap != null)
            return cacheMap.getCachedPath(fileURI);
        return "";
    }

    /**
     * Shared by the notification builder and by the channel created in onCreate; the two must
     * match for notifications to post on API 26 and later.
     */
    static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "audio_cache";

}
