/*
 * Marks one key as downloaded in a cache file that may not be the one the service is using, from a
 * foreground IntentService set up like AudioCacheSaver. Each request picks a map, changes the
 * key's entry, writes the whole map back, then broadcasts the result. The broadcast carries all
 * the request's extras, so receivers can tell which key and file it was about.
 */
package com.elralia.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one
 * (SET_DOWNLOADED): the key gets PATH as its path, cached and DOWNLOADED, in the map registered
 * for AUDIO_CACHE_FILENAME, else the one in that file, else a new one; the file is then written.
 * It broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startQuietForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, but stopForeground still runs.
        if (intent != null && "com.elralia.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String fileName = intent.getStringExtra("com.elralia.com.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.elralia.com.extra.KEY");
            final File file = getFileStreamPath(fileName);
            String result = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
                // The registered map is the live one, so its holders see the change and its
                // listener hears of it. A file that exists but cannot be read throws and gives
                // ERROR; only a missing file leads to a new map.
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(file);
                    } catch (FileNotFoundException e) {
                        // No delete listener, so evictions in this map delete files without
                        // reporting them.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                // On a new key this creates the entry and may evict the oldest one with its file;
                // an earlier, different path becomes the alternate path.
                map.setPath(key, intent.getStringExtra("com.elralia.com.extra.PATH"));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.elralia.com.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies KEY, PATH and AUDIO_CACHE_FILENAME together with every other extra of the
            // request.
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
