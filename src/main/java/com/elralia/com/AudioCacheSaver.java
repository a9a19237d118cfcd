/*
 * Persists a registered cache map from a foreground IntentService. onStartCommand enters the
 * foreground on the main thread; each queued request then runs on the worker thread, looks the map
 * up by file name, serializes it and broadcasts the result. The notification is removed when each
 * request ends. startQuietForeground is shared with AudioCacheUpdater.
 */
package com.elralia.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map registered under FILENAME (AudioCacheService.registerCache) to
 * that file in the app's private files directory, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Kept apart from the id 2 that AudioCacheUpdater uses.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground itself.
        startQuietForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String fileName = intent.getStringExtra("com.elralia.com.extra.FILENAME");
            final AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            String result = "ERROR";
            // With nothing registered under that name the result is ERROR and the file is not
            // touched.
            if (map != null) {
                try {
                    // write holds the map's lock, so edits from other threads wait until the file
                    // is written.
                    map.write(getFileStreamPath(fileName));
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcast = new Intent("com.elralia.com.AudioCacheSaver.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.elralia.com.extra.FILENAME", fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Called for every intent, null ones included.
        stopForeground(true);
    }

    /**
     * A quiet notification on the "audio_cache" channel that AudioCacheService creates.
     */
    static void startQuietForeground(Service service, int id) {
        // PRIORITY_LOW and setOnlyAlertOnce keep repeated starts from making a sound or popping up
        // again.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .build();
        // The id picks the notification; a later call with the same id updates it instead of
        // adding another.
        service.startForeground(id, notification);
    }
}
