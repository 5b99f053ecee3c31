package com.brilenor.kaliasiska.skareggae;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache that is not the current one (SET_DOWNLOADED): the item KEY is
 * downloaded and pinned at PATH in the cache AUDIO_CACHE_FILENAME, in memory if it is registered,
 * and in its file. Answers SAVED or ERROR with the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheSaver.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(AudioCacheSaver.EXTRA + "KEY");
        String event = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCapacity());
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            cache.setTempPath(key, request.getStringExtra(AudioCacheSaver.EXTRA + "PATH"));
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.brilenor.kaliasiska.skareggae.AudioCacheUpdater.broadcast." + event, request);
    }
}
