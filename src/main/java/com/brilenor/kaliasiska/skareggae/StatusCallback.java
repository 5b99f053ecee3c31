package com.brilenor.kaliasiska.skareggae;

/**
 * Takes the status of a cached item, by its key (URL).
 */
public interface StatusCallback {
    void setStatus(String key, CacheItem.Status status);

    /** Told of each status change of an item in an audio cache. */
    interface StatusListener {
        void setStatus(String key, CacheItem.Status status);
    }
}
