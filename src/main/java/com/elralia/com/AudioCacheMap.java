/*
 * Keeps one record per audio key in an access-ordered LinkedHashMap, so a lookup through getItem
 * or any setter moves that key to the most recent end, and add evicts from the other end. Every
 * read and write goes through the map's own lock, and both listeners are called while that lock is
 * held. Whole maps are persisted with write and read, and two maps are combined with merge.
 */
package com.elralia.com;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, keyed by the audio URL, least recently used first. Past its capacity the
 * least recently used entry is dropped and its file deleted. A whole map is written to and read
 * from a cache file with Java serialization; the listeners are not written.
 */
public class AudioCacheMap implements Serializable {
    /**
     * Fixed so that cache files already on disk still deserialize; changing it makes read fail on
     * them with an IOException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Sentinel for "no cache yet"; AudioCacheService.onCreate replaces it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Keeps generated paths apart when two are made in the same millisecond.
     */
    private static int pathCounter;

    private final int capacity;
    /**
     * The final true gives access order: get and put move a key to the end, containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Transient fields come back null after read, so a map loaded from a file reports nothing
     * until its owner sets them again.
     */
    transient AudioCacheApi.StatusListener statusListener;
    transient DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by write. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(File file) throws IOException {
        // ClassNotFoundException and ClassCastException are wrapped in InvalidObjectException so
        // callers only handle IOException; stream errors pass through unchanged.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new InvalidObjectException(file + ": " + e);
        }
    }

    /**
     * Synchronized so no setter changes entries while they are being serialized.
     */
    synchronized void write(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        }
    }

    /**
     * containsKey is not an access, so hasItem leaves the eviction order alone.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A known key counts as accessed. An unknown key gets a fresh blank item that is not stored,
     * so changing it changes nothing in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * isCached, getPath and getAlternatePath go through getItem, so they take the lock, refresh
     * the key's recency, and give false or "" for an unknown key.
     */
    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getAlternatePath(String key) {
        return getItem(key).alternatePath;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        // A missing entry is created through item(), which can evict the least recently used entry
        // and delete its file.
        item(key).status = status;
        // Runs inside this map's lock, after the new status is stored.
        statusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    /**
     * A different path replaces the old one, which is kept as the alternate path.
     */
    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        // Example: path "/a" then setPath("/b") leaves path "/b" and alternate "/a". Setting "/b"
        // again changes nothing. The first path set on a blank item leaves the alternate empty.
        if (item.path.length() > 0 && !item.path.equals(path)) {
            item.alternatePath = item.path;
        }
        item.path = path;
    }

    public synchronized void setProgress(String key, int progress) {
        // No listener call for progress alone.
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Both fields change in one lock hold, and the listener fires once, after both are stored.
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        statusChanged(key, status);
    }

    /**
     * The folder that downloads go to: "cache" on the device's external storage.
     */
    public String getDirectory() {
        // Worked out on every call, not stored.
        return new File(Environment.getExternalStorageDirectory(), "cache").getPath();
    }

    /**
     * A fresh path in getDirectory for each call, ending with the last segment of the key's URL.
     */
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        synchronized (AudioCacheMap.class) {
            pathCounter++;
            return new File(getDirectory(), System.currentTimeMillis() + "-" + pathCounter + "-"
                    + (name != null ? name : "audio")).getPath();
        }
    }

    /**
     * Copies in the entries of other whose keys this map lacks.
     */
    public void merge(AudioCacheMap other) {
        // Other's entries are copied under other's lock only, then added under this lock, so the
        // two locks are never held together. The same CacheItem objects end up in both maps.
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Keys already here win; merging can still evict entries as add does, including
                // ones just merged.
                if (!items.containsKey(entry.getKey())) {
                    add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Lookup-or-create; the get here also counts as an access.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    /**
     * Callers hold this map's lock.
     */
    private void add(String key, CacheItem item) {
        items.put(key, item);
        // Example: capacity 2 holding a then b; reading a reorders them to b, a; adding c gives b,
        // a, c, and b is removed. One entry leaves per call.
        if (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            String path = entry.getValue().path;
            // An entry without a path has no file, so there is no delete and no callback.
            if (path.length() > 0) {
                File file = new File(path);
                // Success means the file is gone afterwards, including when it never existed.
                boolean success = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), path, success);
                }
            }
        }
    }

    private void statusChanged(String key, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }
}
