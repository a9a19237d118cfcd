/*
 * A plain mutable record stored in an AudioCacheMap and written with it through Java
 * serialization; the map's setters change its fields under the map's lock.
 */
package com.elralia.com;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where the audio file for a key is stored, and how far it got.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The file that holds the audio, or empty before a path has been generated.
     */
    public String path = "";
    /**
     * The path that path replaced: the older copy of the file while a fresh download comes in.
     */
    public String alternatePath = "";
    /**
     * Kept apart from status and set through AudioCacheMap.setCached.
     */
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    /**
     * A blank item (no path, not cached, READY), returned for an unknown key.
     */
    public static CacheItem empty() {
        // Each call makes a new object, so a caller may change it without affecting any map.
        return new CacheItem();
    }
}
