/*
 * Loads a playlist from a file, expands the current playlist with track data from string-array
 * resources, and saves it, reporting each outcome through local broadcasts. LOAD, EXPAND and SAVE
 * run one at a time on the IntentService worker thread through onHandleIntent. CANCEL is caught
 * earlier, in onStartCommand on the main thread, so it can flag the loader or expander that is
 * running. Every status change goes through setStatus, which updates the volatile field and a
 * private SharedPreferences entry together, so the static is... helpers can read the state from
 * any context. The static currentPlaylist is shared: LOAD and EXPAND replace it, EXPAND and SAVE
 * read it, so EXPAND or SAVE with nothing loaded ends in an error broadcast.
 */
package com.brilenor.kaliasiska.skareggae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580461035_78f5d7d63d_PlaylistManager extends IntentService {

    // Prefix shared by the service's actions and broadcasts
    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant is built by concatenating onto this value in a
        // static initializer, so changing it renames all of them at once.
        return "com.brilenor.kaliasiska.skareggae.Audioplayer_1580461035_78f5d7d63d.PlaylistManager.";
    }

    /**
     * Assigned in onCreate and used by every broadcast below; it delivers only to receivers
     * registered with the same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Name of the private preferences file that writeStatus writes and readStatus reads.
     */
    private static final String LOCAL_PREFS_NAME = "com.brilenor.kaliasiska.skareggae.Audioplayer_1580461035_78f5d7d63d.PlaylistManager";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand; nothing in this class clears it, so every later
     * intent handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recently created loader and expander so the main thread can cancel them while
     * the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come only from enum names
     * written by writeStatus, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(LOCAL_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(LOCALPREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(LOCALPREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The field is set before the preference so broadcastError, which reads the field, already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(LOCALPREFS_KEY_STATUS, status);
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String LOCALPREFS_KEY_STATUS = "STATUS";

    /**
     * The string names the IntentService worker thread.
     */
    public Audioplayer_1580461035_78f5d7d63d_PlaylistManager() {
        super("Audioplayer_1580461035_78f5d7d63d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than in the constructor because the service has no usable Context
        // until it is created.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent()
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop any playlist loading or expanding
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0, which disables the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS); // If not set, maximum age of 1 day
                // A null filename reaches broadcastError, which then omits the filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // The load is treated as cancelled if any of the three flags is set. loadPlaylist
                // may already have called AudioService.onPlaylistLoaded by then, but
                // currentPlaylist is not replaced.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    // Loading completed
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // Loading cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Populate expander with info from current Playlist
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // A missing resource id defaults to 0, and getStringArray rejects 0 with
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string disables saving here. With a null filename and the flag
                // true, this is true, and savePlaylist then reports ERROR_SAVING after the
                // expanded broadcast.
                final boolean saveAfterExpanding =
                        !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                // Checked before any work so a cancel that arrived earlier skips building the
                // expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so a CANCEL arriving during
                        // expand() can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // Resolve the resource IDs to string arrays
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The playlist-level metadata is copied from the current playlist;
                            // only the tracks come from the resources.
                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.coverImage = playlist.coverImage;
                            // Expand the playlist
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                        }
                    }
                }

                // A cancel during expand() wins even if a playlist was built; it is then discarded
                // and currentPlaylist keeps the unexpanded one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hand the expanded playlist to the audio service
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // newPlaylist is now also currentPlaylist, so a later SAVE writes the same
                    // expanded playlist.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; if currentPlaylist is null or the filename is
                // null or empty, it ends in ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when it is FRESH. Otherwise it returns null with status NOT_FOUND,
     * STALE or ERROR_LOADING, or leaves the status untouched when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                Playlist playlist = null;
                // Check status and/or age of updated playlist
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or failed. A failure is reported as ERROR_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                        // Example: now = 1,000,000 and timestamp = 900,000 give an age of 100,000,
                        // which is within a one-day limit of 86,400,000, so the result is FRESH. A
                        // timestamp in the future gives a negative age and counts as STALE unless
                        // the limit is 0 or less.
                        long lastUpdatedAgeMillisecs = nowMillisecs - loader.timestamp;
                        if (maxAgeMillisecs <= 0L
                                || (lastUpdatedAgeMillisecs >= 0L && lastUpdatedAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                return playlist;
            } catch (FileNotFoundException fileNotFoundEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Every path other than a successful write falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // This replaces the loader field with one wrapping the playlist to write, which is
                // why onDestroy skips the loader while SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        return;
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is read from the field at send time, so callers set the status first. Null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call right after setStatus returns sees the new
     * value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(LOCAL_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the field, so they report the last
     * recorded state even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The max age of 0 skips the age check, so any existing readable file loads as FRESH.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580461035_78f5d7d63d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
