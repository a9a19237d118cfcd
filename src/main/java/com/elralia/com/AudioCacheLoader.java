/*
 * Runs on the IntentService worker thread. It deserializes one cache file, hands the map to
 * AudioCacheService's registry, then reports the outcome as a local broadcast whose action ends in
 * the result word. The receiver decides whether to merge, since MERGE_AND_DELETE is only echoed
 * back here.
 */
package com.elralia.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file FILENAME from the app's private files directory and
 * registers its map under that name (AudioCacheService.registerCache). It broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String fileName = intent.getStringExtra("com.elralia.com.extra.FILENAME");
            String result = "LOADED";
            try {
                AudioCacheService.registerCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
            // Receivers must match the full action, for example
            // "com.elralia.com.AudioCacheLoader.broadcast.LOADED".
            Intent broadcast = new Intent("com.elralia.com.AudioCacheLoader.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.elralia.com.extra.FILENAME", fileName);
            broadcast.putExtra("com.elralia.com.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.elralia.com.extra.MERGE_AND_DELETE", false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
