package com.brilenor.kaliasiska.skareggae;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache: items by URL, in the order they were last used. Past its capacity,
 * the least recently used item that is not pinned is dropped and its file deleted. Its methods may
 * be called from the service's worker threads too.
 */
public class AudioCacheMap {
    /** A placeholder holding nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The application context, handed over by PlayerApplication. */
    static Context context;

    public interface MapListener {
        /** A file of a dropped item was deleted, or could not be. */
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Told of every status change. */
    public volatile StatusCallback.StatusListener itemListener;
    public volatile MapListener mapListener;
    private final int capacity;
    /** In access order: the least recently used item comes first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /** The item of the key, added if it is missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() <= capacity) {
            return;
        }
        for (Map.Entry<String, CacheItem> eldest : items.entrySet()) {
            if (!eldest.getValue().pinned && !eldest.getKey().equals(key)) {
                items.remove(eldest.getKey());
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return;
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() == 0 || !new File(path).exists()) {
            return;
        }
        new FileDeleter(new FileDeleter.DeleteListener() {
            @Override
            public void onDeleteResult(boolean result) {
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, result);
                }
            }
        }).execute(path);
    }

    /** Whether the cache holds an item of the key. */
    public synchronized boolean isReady(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /** The item of the key, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** The path of the item's file, "" if it has none. */
    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getTempPath(String key) {
        return getPath(key);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        StatusCallback.StatusListener listener = itemListener;
        if (listener != null) {
            listener.setStatus(key, status);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    /** Records the path the item's file is downloaded to. */
    public synchronized void setTempPath(String key, String path) {
        item(key).path = path;
    }

    /** A new path in the cache's folder for a download of the key, named after its last segment. */
    public String newTempPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String name = Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + "_"
                + (segment != null ? segment : "audio");
        return new File(getDirectory(), name).getPath();
    }

    /** The app's own folder for cached files. */
    public String getDirectory() {
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Adds the other cache's items, so that this one holds both: an item of a key in both is taken
     * from the other only where it is cached there and not here.
     */
    public void mergeFrom(AudioCacheMap other) {
        JSONArray otherItems;
        synchronized (other) {
            otherItems = other.toJson();
        }
        synchronized (this) {
            addAll(otherItems, true);
        }
    }

    private JSONArray toJson() {
        JSONArray json = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("pinned", item.pinned));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private void addAll(JSONArray json, boolean merge) {
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject itemJson = json.getJSONObject(i);
                String key = itemJson.getString("key");
                CacheItem item = new CacheItem();
                item.path = itemJson.getString("path");
                item.status = CacheItem.Status.valueOf(itemJson.getString("status"));
                item.progress = itemJson.getInt("progress");
                item.pinned = itemJson.getBoolean("pinned");
                CacheItem own = items.get(key);
                if (!merge || own == null || (item.pinned && !own.pinned)) {
                    put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the items to the app's private file of the given name. */
    public void save(Context context, String filename) throws IOException {
        String json;
        synchronized (this) {
            json = toJson().toString();
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a cache that save wrote.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if it can't be read or holds no cache
     */
    public static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        String json = Playlist.PlaylistLoader.readFile(context, filename);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            map.addAll(new JSONArray(json), false);
        } catch (JSONException | IllegalStateException e) {
            throw new IOException("Not an audio cache: " + filename, e);
        }
        return map;
    }
}
