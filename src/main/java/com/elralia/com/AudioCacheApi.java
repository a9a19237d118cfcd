/*
 * Declares what a bound client can ask of the audio cache: start downloads, read and change
 * entries by key, delete cached files, and register one listener for status changes. Keys are the
 * audio URLs that AudioCacheMap stores entries under.
 */
package com.elralia.com;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls; the service hands itself out through
 * ServiceBinder.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status state);
    }

    boolean download(String key);

    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fileName);

    String getCachePath();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setPinned(String key, boolean pinned);

    void setProgress(String key, int progress);

    void setState(String key, CacheItem.Status state);

    void setProgressState(String key, int progress, CacheItem.Status state);

    String getCachedPath(String key);

    String getAlternatePath(String key);

    void setStatusListener(StatusListener listener);
}
