/*
 * Keeps an in-memory audio cache map for the currently selected cache file and drives the worker
 * services that download, save, load and update entries in it. Requests arrive as start intents or
 * as direct calls on the service. Each worker is started with an intent, and its result comes back
 * as a local broadcast to one of four inner receivers. Those receivers update item status, a
 * pending-key set and a count of active downloads. When that count drops to zero, the cache is
 * saved if it changed and the foreground notification is removed. Saves and loads are tracked by
 * file name, so at most one save and one load of a given name run at once. A change is detected by
 * comparing the time of the last status change with the start time of the last successful save. A
 * static registry maps file names to maps, so a worker that is given only a name can reach the
 * map.
 */
package com.elralia.com;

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
 * Implements AudioCacheApi over the single active map held in cache. Every public accessor falls
 * back to a default value once onDestroy has cleared that field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity given to every AudioCacheMap this service creates, read through getDefaultCapacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Static, so entries outlive any one service instance. It is created on first registration,
     * and registerCache keeps null names and values out of it, which a ConcurrentHashMap would
     * reject.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the file the active map belongs to. SAVE_CACHE and LOAD_CACHE fall back to it, and
     * each download is tagged with it so the downloader receiver can tell whether a result belongs
     * to the active map.
     */
    String currentFile = "";

    /**
     * Name of the save in progress, empty when none. startSaver will not start the same name
     * twice, and the saver receiver ignores results for any other name.
     */
    private String savingFile;

    /**
     * Name of the load in progress, empty when none, guarded the same way as savingFile.
     */
    private String loadingFile;

    /**
     * Load to start once the running save reports any outcome. startLoader clears it when it
     * starts that name.
     */
    private String queuedLoadFile = "";

    /**
     * Raised once for each download that starts with a notification. Lowered once for each final
     * result that is counted, clamped at zero. Reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads started here or reported as downloading. An empty set is kept as null,
     * which isPendingDownload treats as "none".
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * hasUnsavedChanges compares these times. For example, a change at 1000, a save starting at
     * 1500, a change at 1700, then SAVED sets lastSaveTime to 1500, and because 1700 > 1500 the
     * cache still counts as changed.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    /**
     * Given to each map this service creates or adopts. A delete outcome reported by the map
     * becomes a DELETED broadcast or an ERROR broadcast that carries the path.
     */
    private final AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onFileDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorWithMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Created when the object is built, so the map exists before onCreate. onCreate replaces it
     * only when it is null or EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    /**
     * Optional outside listener. It is called after the local broadcast for each status change.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to whichever map is active. Each status change stamps lastChangeTime, which is what
     * makes the cache count as unsaved, then goes out as STATUS_CHANGE with the status name and
     * key.
     */
    private final AudioCacheApi.StatusListener internalStatusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.Status state) {
                    lastChangeTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elralia.com.AudioCache.broadcast.STATUS_CHANGE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elralia.com.extra.STATUS", state.name());
                    broadcast.putExtra("com.elralia.com.extra.FILE", key);
                    localBroadcaster.sendBroadcast(broadcast);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, state);
                    }
                }
            };
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because downloadFile and deleteCachedFile call
        // ConnectivityHelper.isAvailable.
        ConnectivityHelper.setContext(this);

        // The broadcaster must exist before any receiver is registered below and before the status
        // listener can fire.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder. The channel is low importance and hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Ensures later calls have a real map carrying deleteListener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Without this link, status changes on the map would not stamp lastChangeTime or reach any
        // listener.
        cache.statusListener = internalStatusListener;

        // Each receiver is registered at most once per instance and is matched to one worker's
        // actions in the DEFAULT category. onDestroy unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elralia.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elralia.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elralia.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elralia.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elralia.com.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elralia.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elralia.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elralia.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // No save counts as running when the receiver starts listening.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elralia.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elralia.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elralia.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elralia.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // Likewise, no load counts as running.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elralia.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elralia.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elralia.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.elralia.com.AudioCache.action.START")) {
        } else if (action.equals("com.elralia.com.AudioCache.action.SAVE_CACHE")) {
            String filename =
                    intent.getStringExtra("com.elralia.com.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // gets an empty name and does nothing.
            if ((filename == null ||
                    filename.length() == 0) &&
                currentFile != null &&
                currentFile.length() > 0) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save. Without it, the save always runs.
            if (!intent.getBooleanExtra("com.elralia.com.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elralia.com.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.elralia.com.extra.FILENAME");
            // Same fallback as for saving, and startLoader ignores an empty result.
            if ((filename == null ||
                    filename.length() == 0) &&
                currentFile != null &&
                currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.elralia.com.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elralia.com.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is both the download source and the cache key.
            final String fromUri =
                    intent.getStringExtra("com.elralia.com.extra.FROM_URI");
            final boolean overwrite =
                    intent.getBooleanExtra("com.elralia.com.extra.OVERWRITE", false);
            final boolean autoplay =
                    intent.getBooleanExtra("com.elralia.com.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.elralia.com.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elralia.com.AudioCache.action.DELETE")) {
            // DELETE also reads the key from FROM_URI.
            final String fileUri =
                    intent.getStringExtra("com.elralia.com.extra.FROM_URI");
            deleteCachedFile(fileUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no worker result reaches this instance while it is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves under currentFile if anything changed, while the map is still held.
        saveIfChanged();

        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each call counts one more active download. Using the same notification id each time keeps a
     * single foreground notification.
     */
    private void showDownloadNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing when there is no change or currentFile is empty, because startSaver checks the
     * name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    final void saveCache(final String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Needs a non-empty name, a map, and no save of that same name already running. The map is
     * registered under the name because the saver's intent carries only the name. saveStartTime is
     * what the SAVED handler copies into lastSaveTime.
     */
    private void startSaver(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 &&
                map != null &&
                !fileName.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName, map);

            saver.putExtra("com.elralia.com.extra.FILENAME", fileName);

            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service from API 26, and as a plain service
            // below that.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    final void startLoader(final String fileName) {
        // An empty name, or a load already running for that name, is ignored. A different name may
        // start while another load is running, and loadingFile then tracks only the newest.
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.elralia.com.extra.FILENAME", fileName);

            loadingFile = fileName;
            startService(loader);

            // Starting the queued name here stops the saver receiver from starting it a second
            // time.
            if (fileName.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * A null map removes the name's entry. An empty or null name is ignored.
     */
    public static void registerCache(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, a registry not yet created, or an unknown name.
     */
    public static AudioCacheMap getRegisteredCache(final String fileName) {
        AudioCacheMap map = null;

        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            map = cacheRegistry.get(fileName);
        }

        return map;
    }

    /**
     * With no registered map, a new empty map is registered under the name and a load is started
     * to fill it. When that LOADED result arrives, the receiver calls this method again and takes
     * the other branch. With a registered map, the listeners are rewired onto it, the old map is
     * merged into it if asked and if it is a different object, and it becomes active.
     */
    final void switchFile(final String fileName, final boolean copyMissingFromOld) {
        AudioCacheMap newCache = getRegisteredCache(fileName);

        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = internalStatusListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalStatusListener;
            if (copyMissingFromOld &&
                    cache != null &&
                    newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }

        // Set in both branches, after the map has switched.
        currentFile = fileName;
    }

    /**
     * Both times start at 0, so a new service with no changes reports false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created on first use. The receivers set the field back to null when the set empties.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False when the set is absent or the key is null.
     */
    final boolean isPendingDownload(final String key) {
        return pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key);
    }

    /**
     * Plain request: does not overwrite, autoplay or give an autoplay intent.
     */
    public final boolean download(final String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Built once and reused, so PROGRESS updates edit the same builder that
     * showDownloadNotification used.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started. Returns false with no map, an empty key or no connectivity. Example:
     * cached key, overwrite false, file exists leads to READY, an ALREADY_IN_CACHE broadcast, and
     * true with no new download. If the file is gone instead, control falls through to a fresh
     * download.
     */
    public final boolean downloadFile(
            final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            if (!overwrite && cache.isCached(key)) {
                String toFile = cache.getPath(key);
                File file = new File(toFile);

                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, toFile);
                    return true;
                }
            }

            if (ConnectivityHelper.isAvailable()) {
                // Shown only for a download that starts: the count it raises goes down again only
                // when the downloader reports back.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showDownloadNotification(notification);

                // Through internalStatusListener, this stamps a change and broadcasts QUEUED.
                cache.setStatus(key, CacheItem.Status.QUEUED);

                // Makes sure the target directory exists before a path inside it is generated.
                new File(cache.getDirectory()).mkdirs();

                // A new path is generated and stored even when the key already had one, as with
                // overwrite.
                String toFile = cache.generatePath(key);
                cache.setPath(key, toFile);

                Intent download = new Intent(this, FileDownloader.class);

                download.putExtra("com.elralia.com.extra.FROM_URI", key);
                download.putExtra("com.elralia.com.extra.TO_PATH", cache.getPath(key));
                download.putExtra("com.elralia.com.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.elralia.com.extra.AUTOPLAY", autoplay);
                // Lets the receiver match the result to the active map, or pass it to the updater
                // if the file has since changed.
                download.putExtra("com.elralia.com.extra.AUDIO_CACHE_FILENAME", currentFile);
                download.putExtra("com.elralia.com.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.elralia.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached check above is skipped.
                // The downloader is always told false.
                download.putExtra("com.elralia.com.extra.OVERWRITE", false);

                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                download.putStringArrayListExtra("com.elralia.com.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                startService(download);

                // Added after the start, so a repeat request for this key returns early at the top
                // without counting another notification.
                addPendingDownload(key);
                return true;
            }
        }

        return false;
    }

    /**
     * Acts only on a cached key while ConnectivityHelper reports available. Returns true whenever
     * the key qualified, which means a delete was handled or started, not that it succeeded. An
     * empty stored path still returns true with no change.
     */
    public final boolean deleteCachedFile(final String fileName) {
        boolean deleting = false;

        if (cache != null &&
                fileName != null && fileName.length() > 0 &&
                ConnectivityHelper.isAvailable() &&
                cache.isCached(fileName)) {
            final String path = cache.getPath(fileName);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The entry is marked uncached and READY only after the file is really gone.
                    // On failure it stays cached. The map is held here, because onDestroy clears
                    // the cache field before a delete may end.
                    final AudioCacheMap map = cache;
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                map.setCached(fileName, false);
                                map.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorWithMessage(fileName,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    // The callback runs when the task reports the outcome.
                    new FileDeleteTask(callback).execute(path);
                } else {
                    // The file is already gone, so the entry is updated at once with no DELETED
                    // broadcast.
                    cache.setCached(fileName, false);
                    cache.setStatus(fileName, CacheItem.Status.READY);
                }
            }

            deleting = true;
        }

        return deleting;
    }

    public final String getCachePath() {
        // Returns "" once onDestroy has cleared the map.
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(final String key) {
        // CacheItem.empty() stands in for any item while no map is held.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        return cache != null ? cache.hasItem(key) : false;
    }

    public final boolean isCached(final String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    /**
     * Pinning is stored as the cached flag, the same flag a finished download and a delete set.
     */
    public final void setPinned(final String key, final boolean pinned) {
        if (cache != null) {
            cache.setCached(key, pinned);
        }
    }

    public final void setProgress(final String key, final int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setState(final String key, final CacheItem.Status state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    public final void setProgressState(final String key, final int progress,
            final CacheItem.Status state) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, state);
        }
    }

    public final String getCachedPath(final String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getAlternatePath(final String key) {
        return cache != null ? cache.getAlternatePath(key) : "";
    }

    /**
     * Holds one listener; a new call replaces it and null removes it.
     */
    public final void setStatusListener(final AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * A result is accepted when it is tagged with currentFile, or when its key exists in the
     * active map. Otherwise only the DOWNLOADED hand-off to the updater can act on it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFileName =
                    intent.getStringExtra("com.elralia.com.extra.AUDIO_CACHE_FILENAME");
            // False for untagged results and for downloads started under an earlier currentFile.
            final boolean currentFileMatch =
                    (cacheFileName != null && cacheFileName.equals(currentFile));

            if ("com.elralia.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elralia.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFileMatch || cache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.elralia.com.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Covers downloads started elsewhere, so their final result lowers the count
                    // too.
                    addPendingDownload(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elralia.com.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elralia.com.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.elralia.com.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(broadcast);
                }
            }

            if ("com.elralia.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elralia.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFileMatch || cache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.elralia.com.extra.TO_PATH");

                    // Cached is set before the status, so a status listener sees the item as
                    // cached already.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay =
                            intent.getBooleanExtra("com.elralia.com.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.elralia.com.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled autoplay target is ignored so the bookkeeping below
                                // still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key is removed just below, because removal would make
                    // isPendingDownload false.
                    boolean downloadCountedAsActive = currentFileMatch || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Example: two downloads started gives a count of 2. The first DOWNLOADED
                    // leaves 1 and stays in the foreground. The second reaches 0, saves if
                    // changed, then stopForeground(true) removes the notification.
                    if (downloadCountedAsActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file: let the updater record it there.
                if (!currentFileMatch) {
                    // When the key is also in the active map, both the block above and this
                    // hand-off run. The updater's SAVED result then only broadcasts again, because
                    // the key is no longer pending.
                    final String toPath = intent.getStringExtra("com.elralia.com.extra.TO_PATH");

                    if (cacheFileName != null &&
                            !cacheFileName.isEmpty() &&
                            fromUri != null &&
                            !fromUri.isEmpty() &&
                            toPath != null &&
                            !toPath.isEmpty()) {
                        Intent updater = new Intent(
                            "com.elralia.com.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // Every downloader extra, including any AUTOPLAY ones, is passed on,
                            // and the three extras below then override their names.
                            updater.putExtras(intent.getExtras());
                        }

                        updater.putExtra("com.elralia.com.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updater.putExtra("com.elralia.com.extra.KEY", fromUri);
                        updater.putExtra("com.elralia.com.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            } else

            if ("com.elralia.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only the notification changes here. Item status and cached progress are left as
                // they are.
                final String fromUri = intent.getStringExtra("com.elralia.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFileMatch || cache.hasItem(fromUri))) {
                    final long progress = intent.getLongExtra("com.elralia.com.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.elralia.com.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.elralia.com.extra.TO_PATH");

                    String filename = "";
                    if (toPath != null) {
                        // Takes the last segment after '/', or after '\' when no '/' appears.
                        // "/x/y/a.mp3" gives "a.mp3", and a path with neither separator is used
                        // whole.
                        int slashIndex = toPath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = toPath.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filename = toPath.substring(slashIndex + 1);
                        } else {
                            filename = toPath;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Same id as the foreground notification, so this replaces its text and bar in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else

            if ("com.elralia.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elralia.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFileMatch || cache.hasItem(fromUri))) {
                    // The entry stays in the map, and its cached flag is untouched.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Computed before removal, for the same reason as in DOWNLOADED.
                    final boolean countForService =
                            (currentFileMatch || isPendingDownload(fromUri));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (countForService) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else

            if ("com.elralia.com.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elralia.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentFileMatch || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.elralia.com.extra.ERROR_MESSAGE");
                    // A non-empty message is sent with the key. Otherwise a generic ERROR with an
                    // empty FILE goes out.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.elralia.com.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.elralia.com.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.elralia.com.extra.FILE", fromUri);
                        localBroadcaster.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    // Computed before the key is removed below.
                    final boolean countForService =
                            (currentFileMatch || isPendingDownload(fromUri));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (countForService) {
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
    }

    /**
     * Also used for updater results, so listeners get DOWNLOADED whichever path recorded the file.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elralia.com.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elralia.com.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.elralia.com.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent when downloadFile finds the key cached with its file present.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elralia.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elralia.com.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.elralia.com.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Only results for the running save name are acted on. All three outcomes clear savingFile and
     * then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elralia.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elralia.com.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only SAVED moves the save time, to when that save started, so a change made
                    // while it ran still counts. After CANCELLED or ERROR, the cache still counts
                    // as changed.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elralia.com.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elralia.com.extra.FILENAME", fileName);
                    localBroadcaster.sendBroadcast(broadcast);

                    // Clearing the name lets a later save of the same name start.
                    savingFile = "";

                    // A queued load starts only after the running save has reported.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else

            if ("com.elralia.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elralia.com.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else

            if ("com.elralia.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.elralia.com.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED is handled in one of two ways. A merge load folds the other file's map together with
     * the active one and retires that file. A load of currentFile adopts the registered map. A
     * load of any other name leaves it in the registry without adopting it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elralia.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elralia.com.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.elralia.com.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean sendBroadcast = false;

                        // Merge the loaded cache into the current one, then delete its file.
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFile)) {
                            // Calls merge on the loaded map with the active map as argument. The
                            // loaded map object then becomes the active cache and is registered
                            // under currentFile.
                            AudioCacheMap registeredCache =
                                    getRegisteredCache(fileName);
                            if (registeredCache != null) {
                                registeredCache.deleteListener = deleteListener;
                                registeredCache.statusListener = internalStatusListener;
                                if (registeredCache != cache &&
                                    cache != null) {
                                    registeredCache.merge(cache);
                                }
                                cache = registeredCache;
                                registerCache(currentFile, cache);

                                // The file name is resolved inside the app's private files
                                // directory.
                                File fileForCache = getFileStreamPath(fileName);
                                final String path = fileForCache.getAbsolutePath();
                                if (fileForCache.exists()) {
                                    // The delete outcome is not checked.
                                    FileDeleteTask.DeleteCallback callback =
                                            new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    };
                                    new FileDeleteTask(callback).execute(path);
                                }
                                // The name is flagged whether or not there was a file to delete.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null &&
                                        fileName.length() > 0 &&
                                        cacheRegistry != null) {
                                    // The retired name is removed from the registry, so a later
                                    // switchFile to it starts with an empty map and a load.
                                    cacheRegistry.remove(fileName);
                                }

                                sendBroadcast = true;
                            }
                        }

                        // Runs only when the merge happened. The stamp makes the merged map count
                        // as unsaved.
                        if (sendBroadcast) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else

                    if (fileName.equals(currentFile)) {
                        // Merges the pre-load map into the registered one, which usually holds the
                        // loaded entries, so items changed during the load are kept.
                        switchFile(fileName, true);

                        if (fileName.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }

                        // Marks the adopted map as changed so a later saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }

                    // Any other name ends its load here too, so it can be loaded again.
                    if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else

            if ("com.elralia.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elralia.com.extra.FILENAME");
                // Only the running load is reported and cleared.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else

            if ("com.elralia.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.elralia.com.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.elralia.com.extra.MERGE_AND_DELETE", false);

                // Merge loads only flag the name. No error is broadcast for them.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else

            if ("com.elralia.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.elralia.com.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.elralia.com.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped. Others count only for the running load.
                if (!mergeAndDelete &&
                        fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    final void broadcastLoaded(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elralia.com.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elralia.com.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elralia.com.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elralia.com.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(final String fileName, final String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elralia.com.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elralia.com.extra.FROM_URI", fileName);
        broadcast.putExtra("com.elralia.com.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * FILE is empty, so receivers cannot tie this error to an item.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elralia.com.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elralia.com.extra.FILE", "");
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Used for failed deletes; carries the key and the message.
     */
    final void broadcastErrorWithMessage(final String fileName, final String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elralia.com.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elralia.com.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.elralia.com.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * An empty or null name is ignored. apply() queues the write to disk without blocking.
     */
    private static final void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results from updater jobs that record downloads for another cache file. Example: a
     * download starts while currentFile is "a", then the service switches to "b". DOWNLOADED is
     * tagged "a" and the key is not in b's map, so the key stays pending and the count is lowered
     * here instead.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elralia.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.elralia.com.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.elralia.com.extra.PATH");

                    boolean autoplay =
                            intent.getBooleanExtra("com.elralia.com.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.elralia.com.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Pending means this service still counts the download, so the key is removed
                    // and the count lowered. Otherwise only the broadcast goes out.
                    boolean downloadCountedAsActive = isPendingDownload(key);

                    if (downloadCountedAsActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else

            if ("com.elralia.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.elralia.com.extra.KEY");
                // Only a download still counted here is released, with no broadcast.
                if (key != null && key.length() > 0 &&
                        isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else

            if ("com.elralia.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.elralia.com.extra.KEY");
                // Handled like CANCELLED; no error is broadcast for it.
                if (key != null && key.length() > 0 &&
                        isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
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
     * Static, so it can be read without a service instance.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }
}
