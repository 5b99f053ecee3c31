package com.brilenor.kaliasiska.skareggae;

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
 * Handles all file activity of the audio cache, as the cache map is just a storage model.
 * Starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater and relays their broadcasts.
 */

public class AudioCacheService extends Service implements StatusCallback {
    /**
     * This is static, so registered maps outlive any one service instance. Names resolve here
     * before any file load, and AudioCacheSaver finds maps to save by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private String currentCacheName = "";
    /**
     * These hold the name of the one save or load in flight, or "" when none.
     * LocalBroadcastManager delivers to the receivers below on the main thread.
     */
    private String savingFile;
    /**
     * When non-empty, this cache is loaded after the running save ends, whatever its outcome.
     */
    private String pendingCacheName = "";
    private String loadingFile;
    private AudioCacheMap cacheMap;
    private StatusCallback.StatusListener statusListener;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * hasUnsavedChanges compares these two timestamps.
     */
    private long lastSaveTime;
    private long lastUsedTime;
    /** When the running save started: SAVED covers the changes made up to then. */
    private long saveStartTime;
    /**
     * Every new map created by this service starts with this capacity.
     */
    static int getDefaultCapacity() {
        //Returns the default maximum capacity of the caches
        return 1024;
    }

    /**
     * This reports the map's own file deletions as client broadcasts, with the path in the error
     * text.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * cacheMap is non-null even before onCreate. itemListener is attached in onCreate.
     */
    public AudioCacheService() {
        currentCacheName = "";
        cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        pendingCacheName = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        int mapCapacity = AudioCacheService.getDefaultCapacity();
        // Replacing the EMPTY placeholder keeps this service's listener off that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            //create an empty cache if missing
            cacheMap = new AudioCacheMap(mapCapacity, mapListener);
        }
        // The item listener must be reconnected to the current cache
        cacheMap.itemListener = itemListener;
        // Each receiver is registered once. onDestroy unregisters it and nulls the field so a
        // later onCreate registers it again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.ERROR");
            //The DEFAULT category is needed as the broadcast will otherwise be ignored. Even though it is a local broadcast.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.brilenor.kaliasiska.skareggae.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.brilenor.kaliasiska.skareggae.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.brilenor.kaliasiska.skareggae.AudioCacheSaver.broadcast.ERROR");
            //The DEFAULT category is needed for LocalBroadcastReceiver as the broadcast will otherwise be ignored
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // "" makes startSaver compare against no save in flight.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.brilenor.kaliasiska.skareggae.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.brilenor.kaliasiska.skareggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.brilenor.kaliasiska.skareggae.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.brilenor.kaliasiska.skareggae.AudioCacheLoader.broadcast.ERROR");
            //The DEFAULT category is needed for LocalBroadcastReceiver as the broadcast will otherwise be ignored
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.brilenor.kaliasiska.skareggae.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.brilenor.kaliasiska.skareggae.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.brilenor.kaliasiska.skareggae.AudioCacheUpdater.broadcast.ERROR");
            //The DEFAULT category is needed for LocalBroadcastReceiver as the broadcast will otherwise be ignored
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so the save started below is not answered to this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        //Auto save if we have dirty changes
        saveIfChanged();
        // saveIfChanged has already registered and handed over the map. The listeners are detached
        // because the map can stay in cacheMaps after this service is gone.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        //This is called on devices that are running out of memory, so release anything that should be recreated automatically
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //called after the task of this service has been removed
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does nothing beyond starting the service. SET_ITEM is accepted but does nothing.
        String action = intent.getAction();
        if (action.equals("com.brilenor.kaliasiska.skareggae.AudioCache.action.START")) {
            //nothing to do, the service is just started
        } else if (action.equals("com.brilenor.kaliasiska.skareggae.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                //retrieve current cache filename if not given
                filename = currentCacheName;
            }
            // Without ONLY_IF_CHANGED, the cache is saved even when nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.brilenor.kaliasiska.skareggae.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                //the cache will only be saved if there was something actually updated that should be persistent
                saveCache(filename);
            }
        } else if (action.equals("com.brilenor.kaliasiska.skareggae.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                //retrieve current cache filename if not given
                filename = currentCacheName;
            }
            // An empty name with no current cache name reaches startLoader, which ignores it.
            startLoader(filename);
        } else if (action.equals("com.brilenor.kaliasiska.skareggae.AudioCache.action.SET_ITEM")) {
            //not in use: call methods directly instead of by intent
        } else if (action.equals("com.brilenor.kaliasiska.skareggae.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brilenor.kaliasiska.skareggae.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brilenor.kaliasiska.skareggae.extra.AUTOPLAY", false);
            PendingIntent nextTrackIntent = intent.getParcelableExtra("com.brilenor.kaliasiska.skareggae.extra.AUTOPLAY_INTENT");
            // These extras pass straight through, and the boolean result is not used here.
            queueDownload(fromUri, overwrite, autoplay, nextTrackIntent);
        } else if (action.equals("com.brilenor.kaliasiska.skareggae.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI");
            deleteCache(fromUri);
        }
        //START_NOT_STICKY - If this service's process is killed by the system, do not recreate the service at all
        return Service.START_NOT_STICKY;
    }

    /**
     * Sets the current file cache
     * Also loads the named cache file asynchronously, unless it has already been registered in memory
     * @param full merges the previous current cache into an already registered cache
     */
    private void switchCache(String key, boolean full) {
        // A name not yet in memory gets a fresh empty map. It is registered before the loader
        // starts, so a repeated switch to the same name reuses this map instead of creating
        // another.
        AudioCacheMap newMap = AudioCacheService.getCache(key);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cacheMap.itemListener = itemListener;
            AudioCacheService.registerCache(key, cacheMap);
            startLoader(key);
        } else {
            //reconnect listeners
            newMap.mapListener = mapListener;
            newMap.itemListener = itemListener;
            // The merge only happens when full is set and the two maps differ. Merging a map into
            // itself would be pointless.
            if (full && cacheMap != null && newMap != cacheMap) {
                //merge the two caches to create a full superset of them both
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // The name is set only after the map is in place, because loader broadcasts compare
        // against currentCacheName.
        currentCacheName = key;
    }

    /**
     * An asynchronous AudioCacheSaver service call, if there have been any changes
     * Broadcasts a message when done.
     * @see #hasUnsavedChanges()
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    private void startSaver(String filename, AudioCacheMap sourceCache) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (sourceCache == null) {
            return;
        }
        // Only one save per name runs at a time, and a repeat request is dropped, not queued.
        // Saving another name overwrites savingFile, so the SAVED broadcast for the first name is
        // then ignored.
        if (filename.equals(savingFile)) {
            //just wait until it has finished this operation
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        //register the current cache that must be saved to the caches list in order for the AudioCacheSaver to find it
        AudioCacheService.registerCache(filename, sourceCache);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // With startForegroundService the started service must call startForeground promptly on
        // API 26+, or the system stops it.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Checks if any work has been done to this cache beyond reading.
     */
    private boolean hasUnsavedChanges() {
        // Uses timestamps, e.g. a status change at 1000 after a save at 900 counts as unsaved.
        // lastSaveTime is the start of the last save that ended SAVED, so changes made while it
        // ran count as unsaved. Both start at 0, so a new instance has nothing unsaved.
        return lastUsedTime > lastSaveTime;
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates keep the same settings. The "audio_cache" id
        // must match the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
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
     * This is never allowed below 0. The foreground notification stays up until it returns to 0.
     */
    private int activeDownloads;
    private void startForegroundNotification(Notification notification) {
        //Only start a notification when needed, and stop it when completed
        //should only be called once per download to increment the counter properly
        activeDownloads += 1;
        // Every download shares one notification id, so later calls update the same notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Holds URLs with a download in flight. It is null whenever empty, and isPending treats null
     * as empty.
     */
    private Set<String> pendingUrls;
    final boolean isPending(String filename) {
        return (pendingUrls != null && filename != null && pendingUrls.contains(filename));
    }
    /**
     * Adding a URL twice has no effect.
     */
    private void addPendingUrl(String filename) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(filename);
    }

    /**
     * Start an asynchronous AudioCacheLoader service call, in order to populate the current memory cache with items from file
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        // Like startSaver, a second load for the name already loading is dropped until its result
        // broadcast clears loadingFile.
        if (filename.equals(loadingFile)) {
            //just wait until it has finished this operation
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        //Pass the cache name that must be loaded
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // Clearing the pending name here stops the saver receivers from starting the same load a
        // second time.
        if (filename.equals(pendingCacheName)) {
            pendingCacheName = "";
        }
    }

    /**
     * Stores the current cache asynchronously if it has a name and differs from this one, then switches to the named cache
     * If no cache was named before, the current contents are merged into the named cache
     */
    public void setCacheFile(String cacheName) {
        if (cacheName.length() == 0) {
            return;
        }
        // cacheName must not be null. An empty name is ignored.
        if (cacheMap != null) {
            if (cacheName.equals(currentCacheName)) {
                //the right file should already be loaded, still ignore the request
                return;
            } else if (currentCacheName == null || currentCacheName.length() <= 0) {
                // With no current name, the unnamed contents are merged into the named cache
                // instead of being saved under an empty name.
                switchCache(cacheName, true);
                return;
            }
            // The save must start before switchCache, because saveCache reads cacheMap. Switching
            // first would write the new map under the old name.
            registerCache(currentCacheName, cacheMap);
            //Save asynchronously
            saveCache(currentCacheName);
        }
        switchCache(cacheName, false);
    }

    private void saveCache(String cacheName) {
        startSaver(cacheName, cacheMap);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean deleteSourceOnMerge = false;
            if ("com.brilenor.kaliasiska.skareggae.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }
                deleteSourceOnMerge = intent.getBooleanExtra("com.brilenor.kaliasiska.skareggae.extra.MERGE_AND_DELETE", false);
                if (deleteSourceOnMerge) {
                    //Only remove this cache entry from persistent memory if it exists in memory in this instance
                    //Reconnect to the cache before deleting it
                    if (filename.length() == 0 || filename.equals(currentCacheName)) {
                        deleteSourceOnMerge = false;
                    } else {
                        // Reaching here needs a map already registered under filename; if none is
                        // registered, nothing is merged and no broadcast is sent.
                        AudioCacheMap sourceCache = AudioCacheService.getCache(filename);
                        if (sourceCache != null) {
                            if (sourceCache != null) {
                                //reconnect listeners
                                sourceCache.mapListener = mapListener;
                                sourceCache.itemListener = itemListener;
                                // The merge runs current into source, and the source map is then
                                // adopted, so the surviving map is the superset held under the
                                // current name.
                                if (sourceCache != cacheMap && cacheMap != null) {
                                    //merge the two caches to create a full superset of them both
                                    sourceCache.mergeFrom(cacheMap);
                                }
                                cacheMap = sourceCache;
                                // Re-registering under currentCacheName means a later save of the
                                // current name writes the merged contents.
                                AudioCacheService.registerCache(currentCacheName, cacheMap);
                            }
                            // The file, the "notfound_" mark and the registry entry are all
                            // removed. A later mergeAndDelete for this name is then skipped
                            // instead of loading a deleted file.
                            File f = getFileStreamPath(filename);
                            String filepath = f.getAbsolutePath();
                            if (f.exists()) {
                                //delete the source file asynchronously
                                new FileDeleter(new FileDeleter.DeleteListener() {
                                    @Override
                                    public void onDeleteResult(boolean result) {
                                        //do nothing on deletion
                                    }
                                }).execute(filepath);
                            }
                            //Make sure it isn't searched for again
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                        } else {
                            deleteSourceOnMerge = false;
                        }
                    }
                    if (!deleteSourceOnMerge) {
                        return;
                    }
                    // Bumping lastUsedTime makes the merge count as an unsaved change. loadingFile
                    // is left alone because mergeAndDelete starts the loader without setting it.
                    lastUsedTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    return;
                } else if (!filename.equals(currentCacheName)) {
                    return;
                }
                // The map is already registered under filename, so switchCache only reconnects
                // listeners and merges any different in-memory map into it.
                switchCache(filename, true);
                if (filename.equals(pendingCacheName)) {
                    pendingCacheName = "";
                }
                lastUsedTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFile = "";
            } else if ("com.brilenor.kaliasiska.skareggae.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFile = "";
            } else if ("com.brilenor.kaliasiska.skareggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME");
                // The merge path never set loadingFile, so it is handled before the loadingFile
                // check. Only FILE_NOT_FOUND marks the name.
                deleteSourceOnMerge = intent.getBooleanExtra("com.brilenor.kaliasiska.skareggae.extra.MERGE_AND_DELETE", false);
                if (deleteSourceOnMerge) {
                    //mark that the cache doesn't exist and should not be searched for again, since loading is asynchronous
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                broadcastError();
                loadingFile = "";
            } else if ("com.brilenor.kaliasiska.skareggae.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME");
                // A merge that fails with ERROR is not marked not found, so a later mergeAndDelete
                // for the same name tries again.
                deleteSourceOnMerge = intent.getBooleanExtra("com.brilenor.kaliasiska.skareggae.extra.MERGE_AND_DELETE", false);
                if (deleteSourceOnMerge) {
                    //do nothing, ignored
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                broadcastError();
                loadingFile = "";
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        if (e == null) {
            return;
        }
        // Stored in the "AudioCacheService" preferences, e.g. "notfound_mycache" = true.
        // mergeAndDelete reads the same key.
        e.putBoolean("notfound_" + filename, true);
        // apply writes in the background, so a read right after sees the in-memory value.
        e.apply();
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the name in savingFile is acted on. Only SAVED advances lastSaveTime, to the
            // save's start, so changes made while saving, or before a CANCELLED or ERROR, stay
            // unsaved. Every outcome frees savingFile and starts any pending cache load.
            if ("com.brilenor.kaliasiska.skareggae.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);
                savingFile = "";
                if (pendingCacheName != null && pendingCacheName.length() > 0) {
                    // Swap to cache asynchronously after saving asynchronously
                    startLoader(pendingCacheName);
                    pendingCacheName = "";
                }
            } else if ("com.brilenor.kaliasiska.skareggae.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFile = "";
                if (pendingCacheName != null && pendingCacheName.length() > 0) {
                    // Swap to cache asynchronously after saving asynchronously
                    startLoader(pendingCacheName);
                    pendingCacheName = "";
                }
            } else if ("com.brilenor.kaliasiska.skareggae.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                broadcastError();
                savingFile = "";
                if (pendingCacheName != null && pendingCacheName.length() > 0) {
                    // Swap to cache asynchronously after saving asynchronously
                    startLoader(pendingCacheName);
                    pendingCacheName = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the cache name queueDownload stored when the download was queued. The
            // current cache may have changed since then.
            String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.AUDIO_CACHE_FILENAME");
            //true when the broadcast refers to the cache currently in use
            boolean sameCache = false;
            // This includes the case where both names are empty.
            if (filename != null && filename.equals(currentCacheName)) {
                sameCache = true;
            }
            if ("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // A broadcast that does not name the current cache still updates it, but only when
                // the current map reports the item as ready.
                String fromUri = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                //make sure we are only referring to the same cache, if it is indicated
                if (!sameCache) {
                    //check the fromUri in the current cache to see if it is present
                    if (!cacheMap.isReady(fromUri)) {
                        return;
                    }
                }
                String toPath = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.TO_PATH");
                //First update the status for this item
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPendingUrl(fromUri);
                //Then broadcast to clients that the file is being downloaded
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // The local map is updated only when the cache matches or the item is ready there.
                // A download for another cache is handed on below instead.
                String fromUri = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.TO_PATH");
                //make sure we are only referring to the same cache, if it is indicated
                if (sameCache || cacheMap.isReady(fromUri)) {
                    //First update the status for this item
                    cacheMap.setPinned(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.brilenor.kaliasiska.skareggae.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent nextTrackIntent = intent.getParcelableExtra("com.brilenor.kaliasiska.skareggae.extra.AUTOPLAY_INTENT");
                        if (nextTrackIntent != null) {
                            try {
                                nextTrackIntent.send();
                            } catch (PendingIntent.CanceledException pce) {
                            }
                        }
                    }
                    //Check to ensure that it is the right cache, or it is the current notification pending
                    boolean notifyClients = sameCache || isPending(fromUri);
                    //Clear the pending status for the index
                    if (pendingUrls != null) {
                        // notifyClients was computed above, before this removal. Reversing the
                        // order would make isPending false, and the counter would never drop for
                        // this download.
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    //Then broadcast to clients that the file has been downloaded and is ready to be used
                    broadcastDownloaded(fromUri, toPath);
                    // activeDownloads falls only for downloads this service still tracked as
                    // pending. When it reaches 0 the cache is saved and the foreground
                    // notification is removed.
                    if (notifyClients) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //Force saving
                            saveIfChanged();
                            //stop the notification manager
                            stopForeground(true);
                        }
                    }
                }
                // This path covers downloads queued under another cache name. AudioCacheUpdater
                // records the result in that cache, and its reply is handled in
                // AudioCacheUpdaterReceiver. All of the original extras are copied, then the name,
                // key and path are set explicitly.
                if (!sameCache) {
                    if (filename == null || filename.length() == 0 || fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
                        return;
                    }
                    //Let the AudioCacheUpdater mark the item as downloaded in the cache it belongs to
                    Intent nameIntent = new Intent("com.brilenor.kaliasiska.skareggae.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    nameIntent.putExtras(intent.getExtras());
                    nameIntent.putExtra("com.brilenor.kaliasiska.skareggae.extra.AUDIO_CACHE_FILENAME", filename);
                    nameIntent.putExtra("com.brilenor.kaliasiska.skareggae.extra.KEY", fromUri);
                    nameIntent.putExtra("com.brilenor.kaliasiska.skareggae.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, nameIntent);
                }
            }
            if ("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                //make sure we are only referring to the same cache, if it is indicated
                if (!sameCache) {
                    //check the fromUri in the current cache to see if it is present
                    if (!cacheMap.isReady(fromUri)) {
                        return;
                    }
                }
                long progressBytes = intent.getLongExtra("com.brilenor.kaliasiska.skareggae.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.brilenor.kaliasiska.skareggae.extra.TOTAL_BYTES", 0);
                String filepath = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.TO_PATH");
                // Shows only the last path segment, e.g. "/data/files/cache/track.mp3" becomes
                // "track.mp3". If there is no '/' or '\\', the whole path is shown, and a null
                // path shows "".
                String shownName = filepath != null ? filepath : "";
                int filenameStart = -1;
                if (filepath != null) {
                    filenameStart = filepath.lastIndexOf('/');
                    if (filenameStart < 0) {
                        filenameStart = filepath.lastIndexOf('\\');
                    }
                }
                if (filenameStart >= 0) {
                    filenameStart += 1;
                    shownName = filepath.substring(filenameStart);
                }
                // Byte counts are cast to int for setProgress, so they must stay below 2^31 for
                // the bar to stay correct.
                Notification progressNotification = getNotificationBuilder()
                        .setContentText(shownName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // This uses the same id as startForeground, so it replaces the ongoing foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, progressNotification);
            }
            if ("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                //make sure we are only referring to the same cache, if it is indicated
                if (!sameCache) {
                    //check the fromUri in the current cache to see if it is present
                    if (!cacheMap.isReady(fromUri)) {
                        return;
                    }
                }
                //First update the status for this item
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                //Check to ensure that it is the right cache, or it is the current notification pending
                boolean notifyClients = sameCache || isPending(fromUri);
                //Clear the pending status for the index
                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                if (notifyClients) {
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //Force saving
                        saveIfChanged();
                        //stop the notification manager
                        stopForeground(true);
                    }
                }
            }
            if ("com.brilenor.kaliasiska.skareggae.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                //make sure we are only referring to the same cache, if it is indicated
                if (!sameCache) {
                    //check the fromUri in the current cache to see if it is present
                    if (!cacheMap.isReady(fromUri)) {
                        return;
                    }
                }
                //First update the status for this item
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                // The downloader's message goes in the FILE extra here. broadcastErrorMessage
                // instead uses ERROR_MESSAGE plus FILE, so ERROR receivers must handle both
                // shapes.
                String errMessage = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.ERROR_MESSAGE");
                if (errMessage != null && errMessage.length() > 0) {
                    //Broadcast the error with the message in the file extra
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILE", errMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                //Check to ensure that it is the right cache, or it is the current notification pending
                boolean notifyClients = sameCache || isPending(fromUri);
                //Clear the pending status for the index
                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                if (notifyClients) {
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //Force saving
                        saveIfChanged();
                        //stop the notification manager
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every SAVED announces DOWNLOADED. Only a pending key also releases one foreground
            // download count. CANCELLED and ERROR below send no client broadcast.
            if ("com.brilenor.kaliasiska.skareggae.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.brilenor.kaliasiska.skareggae.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent nextTrackIntent = intent.getParcelableExtra("com.brilenor.kaliasiska.skareggae.extra.AUTOPLAY_INTENT");
                    if (nextTrackIntent != null) {
                        try {
                            nextTrackIntent.send();
                        } catch (PendingIntent.CanceledException pce) {
                        }
                    }
                }
                //Check to ensure that it is the current notification pending
                if (isPending(key)) {
                    //Clear the pending status for the index
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    //Then broadcast to clients that the file has been downloaded and is ready to be used
                    broadcastDownloaded(key, path);
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //Force saving
                        saveIfChanged();
                        //stop the notification manager
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.brilenor.kaliasiska.skareggae.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                //Check to ensure that it is the current notification pending
                if (isPending(key)) {
                    //Clear the pending status for the index
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //Force saving
                        saveIfChanged();
                        //stop the notification manager
                        stopForeground(true);
                    }
                }
            } else if ("com.brilenor.kaliasiska.skareggae.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                //Check to ensure that it is the current notification pending
                if (isPending(key)) {
                    //Clear the pending status for the index
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //Force saving
                        saveIfChanged();
                        //stop the notification manager
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The status is sent as its enum name, so a receiver can rebuild it with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.STATUS", status.name());
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.SAVED");
        //The DEFAULT category is needed as the broadcast will otherwise be ignored
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.LOADED");
        //The DEFAULT category is needed as the broadcast will otherwise be ignored
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.CANCELLED");
        //The DEFAULT category is needed as the broadcast will otherwise be ignored
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.ERROR");
        //The DEFAULT category is needed as the broadcast will otherwise be ignored
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error with no detail.
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message in ERROR_MESSAGE, unlike the downloader path, which puts it in FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.ERROR");
        //The DEFAULT category is needed as the broadcast will otherwise be ignored
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI", filename);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI", filename);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI", filename);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends out a broadcast that an item was already in the cache, thus a download wasn't performed
     */
    private void broadcastAlreadyInCache(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI", filename);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    //******************CACHE MAP WRAPPER *************************


    private StatusCallback.StatusListener itemListener = new StatusCallback.StatusListener() {
        @Override
        public void setStatus(String key, CacheItem.Status status) {
            // Every status change marks the cache as changed and reaches both local broadcast
            // receivers and any statusListener.
            lastUsedTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            //also trigger the registered listener, in case the AudioCacheService has been registered with one elsewhere
            if (statusListener != null) {
                statusListener.setStatus(key, status);
            }
        }
    };

    /**
     * The wrappers return neutral values when there is no map, e.g. after onDestroy.
     */
    public String getDirectory() {
        //Returns the absolute directory of the cache
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public String getTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        }
        return "";
    }

    public String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public boolean isReady(String key) {
        if (cacheMap != null) {
            return cacheMap.isReady(key);
        }
        return false;
    }

    /**
     * This returns CacheItem.empty() instead of null when there is no map.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    public void mergeAndDelete(String filename) {
        //must avoid accessing caches that actually does not exist, since this is just a request for a cache that should be checked
        if (filename.length() > 0) {
            boolean cacheExists = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // The default is false, so names never marked are assumed to exist. The key
                    // must match markNotFound's "notfound_" + filename.
                    boolean notFound = prefs.getBoolean("notfound_" + filename, false);
                    cacheExists = !notFound;
                }
            }
            // The current cache cannot merge into itself. filename must not be null.
            if (cacheExists && !filename.equals(currentCacheName)) {
                // This bypasses startLoader, so loadingFile is not set and a normal load of
                // another name is not blocked.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                //Pass the cache name that must be loaded
                intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FILENAME", filename);
                intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }

    }

    /**
     * Registers a cache in order to make it persistent in memory and not having to be reloaded
     * Passing a null cache removes the registration
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        // Empty keys are never stored. A null map removes the entry, because ConcurrentHashMap
        // rejects null values.
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(key, cacheMap);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns a previously registered cache map, without triggering loading it
     */
    public static AudioCacheMap getCache(String key) {
        // Returns null for an empty key or an unregistered name, and never starts a load.
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Method which dispatches a download.
     * Handles the download asynchronously in a service, and notifies of updates, fails and completion
     * @param uriString the uri of the file to download
     * @param overwrite ensures that the file will be downloaded, even if it has already been downloaded in the past.
     * @param autoplay autoplays the file once it has been downloaded
     * @param nextTrackIntent sent when the file has been downloaded and autoplay is set
     * @return Returns false if item could not be queued for download
     * @see #cancelDownload(String)
     */
    public boolean queueDownload(String uriString, boolean overwrite, boolean autoplay, PendingIntent nextTrackIntent) {
        // A URL already in flight returns true without a second notification or counter increment.
        if (isPending(uriString)) {
            return true;
        }
        if (cacheMap == null || uriString == null || uriString.length() <= 0) {
            return false;
        }
        // A cached entry counts only if its file still exists. Otherwise the download proceeds as
        // if it was never cached.
        if (!overwrite) {
            if (cacheMap.isCached(uriString)) {
                //if it is already downloaded, then skip downloading again and just broadcast success
                //if the file does not exist, then just continue with downloading as if it hadn't been downloaded already
                String toPath = cacheMap.getPath(uriString);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(uriString, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uriString, toPath);
                    return true;
                }
            }
        }
        if (!NetworkUtil.isConnected()) {
            return false;
        }
        // Only a request that starts a download raises activeDownloads by one.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // Setting the status goes through itemListener, so queuing also marks the cache as having
        // unsaved changes.
        cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        // The temp path is recorded in the map before the downloader starts.
        String toPath = cacheMap.newTempPath(uriString);
        cacheMap.setTempPath(uriString, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI", uriString);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.TO_PATH", cacheMap.getPath(uriString));
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.AUTOPLAY", autoplay);
        //Audio cache filename used to decide whether the downloaded file belongs to the current memory cache
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        // The cancel request in cancelDownload carries the same FROM_URI, TIMESTAMP and
        // AUDIO_CACHE_FILENAME extras as the queued download.
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.TIMESTAMP", System.currentTimeMillis());
        if (nextTrackIntent != null) {
            intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.AUTOPLAY_INTENT", nextTrackIntent);
        }
        intent.putExtra("com.brilenor.kaliasiska.skareggae.extra.OVERWRITE", overwrite);
        //HTML responses are not accepted as audio
        ArrayList<String> unsupportedMimeTypes = new ArrayList<>();
        unsupportedMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.brilenor.kaliasiska.skareggae.extra.UNACCEPTABLE_MIME_TYPES", unsupportedMimeTypes);
        startService(intent);
        addPendingUrl(uriString);
        return true;
    }

    /**
     * Shorthand for a plain download: no overwrite and no autoplay.
     */
    public boolean startDownload(String uriString) {
        return queueDownload(uriString, false, false, null);
    }

    public void cancelDownload(String uriString) {
        //First check if it is in queue or in an active downloading state, otherwise do not bother to send out a cancellation request
        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            // Only QUEUED or DOWNLOADING items get a cancel request. The result comes back as a
            // FileDownloader CANCELLED broadcast.
            CacheItem.Status status = cacheMap.getStatus(uriString);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                //Compile a new cancellation intent
                Intent cancellationIntent = new Intent("com.brilenor.kaliasiska.skareggae.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancellationIntent.putExtra("com.brilenor.kaliasiska.skareggae.extra.FROM_URI", uriString);
                cancellationIntent.putExtra("com.brilenor.kaliasiska.skareggae.extra.TIMESTAMP", System.currentTimeMillis());
                cancellationIntent.putExtra("com.brilenor.kaliasiska.skareggae.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(cancellationIntent);
            }
        }
    }

    /**
     * deletes a cached file and resets it to a not cached state.
     * @param uriString the uri of the cached file
     * @return Returns a boolean whether the operation could be performed or not
     */
    public boolean deleteCache(String uriString) {
        if (cacheMap == null) {
            return false;
        }
        if (uriString == null || uriString.length() <= 0) {
            return false;
        }
        // Deletion is refused while offline, just as it is refused for items that are not cached.
        if (!NetworkUtil.isConnected()) {
            return false;
        }
        if (!cacheMap.isCached(uriString)) {
            return false;
        }
        // Deletion runs asynchronously, and its outcome arrives as DELETED or ERROR. If the file
        // is already gone, the item is reset with no broadcast. An empty path changes nothing but
        // still returns true.
        final String path = cacheMap.getPath(uriString);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                //Delete the file in another thread
                new FileDeleter(new FileDeleter.DeleteListener() {
                    @Override
                    public void onDeleteResult(boolean result) {
                        if (result) {
                            cacheMap.setPinned(uriString, false);
                            cacheMap.setStatus(uriString, CacheItem.Status.READY);
                            broadcastDeleted(uriString, path);
                        } else {
                            broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cacheMap.setPinned(uriString, false);
                cacheMap.setStatus(uriString, CacheItem.Status.READY);
            }
        }
        return true;
    }

}
