package com.brilenor.kaliasiska.skareggae;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: its details, playback state and tracks. Track i is files[i], titles[i],
 * descriptions[i] and trackTypes[i]; a file name is relative to baseURL and followed by endURL.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String album;
    public String artist;
    public String coverImage;
    public String baseURL;
    public String endURL;
    public String defaultTrackType;
    public String region;
    public int currentIndex;
    public int repeatMode;
    public boolean shuffle;
    public long position;
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        return new JSONObject()
                .put("id", playlist.id)
                .put("name", playlist.name)
                .put("description", playlist.description)
                .put("album", playlist.album)
                .put("artist", playlist.artist)
                .put("coverImage", playlist.coverImage)
                .put("baseURL", playlist.baseURL)
                .put("endURL", playlist.endURL)
                .put("defaultTrackType", playlist.defaultTrackType)
                .put("region", playlist.region)
                .put("currentIndex", playlist.currentIndex)
                .put("repeatMode", playlist.repeatMode)
                .put("shuffle", playlist.shuffle)
                .put("position", playlist.position)
                .put("files", new JSONArray(playlist.files))
                .put("titles", new JSONArray(playlist.titles))
                .put("descriptions", new JSONArray(playlist.descriptions))
                .put("trackTypes", new JSONArray(playlist.trackTypes));
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.description = json.optString("description", null);
        playlist.album = json.optString("album", null);
        playlist.artist = json.optString("artist", null);
        playlist.coverImage = json.optString("coverImage", null);
        playlist.baseURL = json.optString("baseURL", null);
        playlist.endURL = json.optString("endURL", null);
        playlist.defaultTrackType = json.optString("defaultTrackType", null);
        playlist.region = json.optString("region", null);
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.repeatMode = json.getInt("repeatMode");
        playlist.shuffle = json.getBoolean("shuffle");
        playlist.position = json.getLong("position");
        playlist.files = toArray(json.getJSONArray("files"));
        playlist.titles = toArray(json.getJSONArray("titles"));
        playlist.descriptions = toArray(json.getJSONArray("descriptions"));
        playlist.trackTypes = toArray(json.getJSONArray("trackTypes"));
        return playlist;
    }

    private static String[] toArray(JSONArray json) throws JSONException {
        String[] result = new String[json.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = json.getString(i);
        }
        return result;
    }

    private static String[] append(String[] first, String[] second) {
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Saves a playlist to, or loads one from, a private file of the app. The file is JSON: a header
     * with the time of saving ("timestamp") and the playlist. The state may be set to CANCELLED
     * from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file, unless cancelled first.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it can't be read or isn't a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject(readFile(context, filename));
                timestamp = json.getLong("timestamp");
                loaded = json.getJSONObject("playlist");
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** The text of the app's private file of the given name. */
        static String readFile(Context context, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toString("UTF-8");
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                return fromJson(loaded);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist", e);
            }
        }

        /** Writes the playlist to the named file, stamped with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist can't be written", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from the details and tracks set on it, with more tracks appended by expand.
     * It may be cancelled from another thread.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Appends the given tracks after the ones this expander holds. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** A new playlist with this expander's details and tracks. */
        public Playlist build() {
            try {
                return fromJson(toJson(this));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
