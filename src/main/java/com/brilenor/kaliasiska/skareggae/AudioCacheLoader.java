package com.brilenor.kaliasiska.skareggae;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME and registers what it read under that name, merged
 * into a cache already registered there. Answers LOADED, FILE_NOT_FOUND or ERROR, passing
 * MERGE_AND_DELETE through.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
        String event;
        try {
            AudioCacheMap loaded = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCapacity());
            AudioCacheMap registered = AudioCacheService.getCache(filename);
            if (registered != null) {
                registered.mergeFrom(loaded);
            } else {
                AudioCacheService.registerCache(filename, loaded);
            }
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.brilenor.kaliasiska.skareggae.AudioCacheLoader.broadcast." + event, request);
    }
}
