package com.brilenor.kaliasiska.skareggae;

/**
 * One track in an audio cache: where its file is (or is downloaded to), its download status and
 * progress, and whether it is pinned. A pinned item's file is held in the cache: it counts as cached
 * and is never dropped to make room.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean pinned;

    /** An item of no track: no path, READY, not pinned. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
