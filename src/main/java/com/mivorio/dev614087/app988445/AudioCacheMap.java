/*
 * Holds one CacheItem per track URI. Setters create missing entries and report each change. Merge
 * folds in a newer map without holding two locks at once. Load and save use a versioned binary
 * format, written through a temporary file.
 */
package com.mivorio.dev614087.app988445;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by track URI. The main thread, sync tasks and the saver use one map at the
 * same time, so every access holds the map's lock. Every change is reported to statusCallback.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onDeleted(String key, String localFile, boolean deleted);
    }

    /**
     * A placeholder that is never changed.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The directory of the downloaded audio files; AudioCacheService sets it in onCreate.
     */
    static String cacheDirPath;

    /**
     * Written first by save and checked first by load; any other number makes load throw
     * IOException.
     */
    private static final int VERSION = 1;

    /**
     * Touched only inside synchronized methods or blocks on this object.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Called with this map's lock held, so a listener that blocks or waits for another thread
     * holding this map stalls every caller.
     */
    StatusListener statusCallback;
    DeleteCallback deleteCallback;

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the entry of key, created if missing.
     */
    private CacheItem entry(String key) {
        // Callers hold the lock. Because of this, any setter on an unknown key creates the entry,
        // and isTracked is true from then on.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // Read once into a local, so a change to the field between the check and the call cannot
        // pass null.
        final StatusListener callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, item.state);
    }

    public final synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * Cached means the downloaded flag is set, whatever the state says.
     */
    public final synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public final synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Like the setters below: it creates the entry if needed, changes one field, and reports the
     * entry's current state, even when only the flag, progress or path changed.
     */
    public final synchronized void setStatus(String key, CacheItem.CacheState status) {
        final CacheItem item = entry(key);
        item.state = status;
        changed(key, item);
    }

    public final synchronized void setDownloaded(String key, boolean downloaded) {
        final CacheItem item = entry(key);
        item.flagged = downloaded;
        changed(key, item);
    }

    public final synchronized void setProgress(String key, int progress) {
        final CacheItem item = entry(key);
        item.progress = progress;
        changed(key, item);
    }

    public final synchronized void setLocalPath(String key, String path) {
        final CacheItem item = entry(key);
        item.fileName = path;
        changed(key, item);
    }

    /**
     * A file path in the cache directory that is unique for key: a name derived from the whole
     * URI, with the URI's extension.
     */
    public final String createLocalPath(String key) {
        // Example: a key ending in x.mp3 gives <uuid>.mp3. nameUUIDFromBytes is an MD5-based
        // version 3 UUID, so one key always maps to the same name. When there is no extension, the
        // empty string leaves the name without a dot.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        final String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirPath(), extension.length() > 0 ? name + "." + extension : name).getAbsolutePath();
    }

    public final String getCacheDirPath() {
        return cacheDirPath;
    }

    /**
     * The local file of a tracked key. Screens also pass an entry's file name: an absolute one is
     * returned as it is, a relative one is taken inside the cache directory. Never null.
     */
    public final synchronized String getCachedPath(String key) {
        // A tracked key returns its file name exactly as stored. Only untracked keys are resolved
        // as paths.
        final CacheItem item = items.get(key);
        if (item != null)
            return item.fileName;
        if (key == null || key.length() <= 0)
            return "";
        // Example: an absolute path comes back unchanged, while x.mp3 becomes x.mp3 inside
        // cacheDirPath.
        return new File(key).isAbsolute() ? key : new File(getCacheDirPath(), key).getAbsolutePath();
    }

    /**
     * Takes in the entries of other, the newer map: new keys are added; for shared keys other's
     * state and progress win, and its file and flag when it has a file.
     */
    public final void merge(AudioCacheMap other) {
        // The entries of other are copied under other's lock, and this map is then updated under
        // its own lock. The two locks are never held together, so merging a into b while b merges
        // into a cannot deadlock.
        final Map<String, CacheItem> newer = new HashMap<>();
        synchronized (other) {
            newer.putAll(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> newest : newer.entrySet()) {
                final CacheItem from = newest.getValue();
                final CacheItem item = entry(newest.getKey());
                item.state = from.state;
                item.progress = from.progress;
                // An entry without a file keeps this map's file and flag. Example: if this map has
                // x downloaded and other has x QUEUED with an empty file name, x keeps its file
                // and flag but becomes QUEUED.
                if (from.fileName != null && from.fileName.length() > 0) {
                    item.fileName = from.fileName;
                    item.flagged = from.flagged;
                }
                // Every merged key is reported, even when nothing in it changed.
                changed(newest.getKey(), item);
            }
        }
    }

    /**
     * Reads a map saved by save, without callbacks. A download that was running when the map
     * was saved comes back QUEUED, so that it is started again.
     */
    static AudioCacheMap load(File file) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Layout: version int, count int, then for each entry the key, file name, flag, state
            // name and progress, in the order save writes them.
            if (in.readInt() != VERSION)
                throw new IOException("Unknown cache file version");
            // A count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                final String key = in.readUTF();
                item.fileName = in.readUTF();
                item.flagged = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown name. The catch below
                // turns it into IOException, so callers handle one failure type.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                if (item.state == CacheItem.CacheState.DOWNLOADING)
                    item.state = CacheItem.CacheState.QUEUED;
                map.items.put(key, item);
            }
        }
        catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map to a temporary file next to file and then renames it over file, so file is
     * never left half written.
     */
    final void save(File file) throws IOException {
        // Entries are serialized into memory under the lock, and the disk is written after the
        // lock is released, so readers are not held up by file I/O.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (this) {
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException when a string encodes to more than 65535
                // bytes, which ends the save before any file is created.
                out.writeUTF(entry.getKey());
                // A null file name is written as empty, so load returns "" rather than null.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.flagged);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        // Created in the target's directory so that renameTo stays on one file system.
        final File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(temp)) {
            bytes.writeTo(out);
        }
        catch (IOException e) {
            temp.delete();
            throw e;
        }
        // When the rename fails, the temporary file is removed and the old file keeps its
        // contents.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
