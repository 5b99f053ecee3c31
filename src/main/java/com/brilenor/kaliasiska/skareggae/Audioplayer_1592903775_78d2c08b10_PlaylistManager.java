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

/**
 * Loads, expands and saves playlists on a worker thread.
 */
public class Audioplayer_1592903775_78d2c08b10_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name; getActionPrefix returns it so receivers can match
     * them. Extra names use the separate EXTRA_BASE, so don't build extra names from this one.
     */
    private static final String ACTION_BASE = "com.brilenor.kaliasiska.skareggae.Audioplayer_1592903775_78d2c08b10.PlaylistManager.";

    /** Prefix of all intent extras. */
    private static final String EXTRA_BASE = "com.brilenor.kaliasiska.skareggae.PlaylistManager.";

    /** Name of the shared preferences the status is stored in. */
    private static final String PREFS = "com.brilenor.kaliasiska.skareggae.Audioplayer_1592903775_78d2c08b10.PlaylistManager";

    /** Preference key of the stored status. */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Loads a playlist from a local file.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    /**
     * Expands the current playlist using string array resources.
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    /**
     * Cancels loading or expanding of a playlist.
     * */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Saves a playlist to a local file.
     * */
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    /**
     * Each intent to load a playlist has this extra that contains the filename from which the playlist should
     * be loaded, and the maximum allowed age (in milliseconds) of the file to use it.
     * */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. If the extra is missing,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    /**
     * Each intent to expand a playlist has these extras.
     * <p/>
     * The {@code EXTRA_FILES_RES_ID} is the ID of a string array resource that contains the files to expand
     * the playlist with.
     * <p/>
     * The {@code EXTRA_TITLES_RES_ID} is the ID of a string array resource that contains the titles to match
     * the files.
     * <p/>
     * The {@code EXTRA_DESCRIPTIONS_RES_ID} is the ID of a string array resource that contains descriptions to
     * match the files.
     * <p/>
     * The {@code EXTRA_TRACK_TYPES_RES_ID} is the ID of a string array resource that contains the track types
     * to match the files.
     * <p/>
     * The {@code EXTRA_FILENAME} is the filename to save the playlist to, if this extra's value is not empty,
     * and the {@code EXTRA_SAVE_AFTER_EXPANDING} == {@code true}.
     * <p/>
     * The {@code EXTRA_SAVE_AFTER_EXPANDING} specifies whether the expanded playlist should be saved to a local
     * file or not.
     * */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The status extra is broadcasted in the PLAYLIST_NOT_LOADED and ERROR broadcasts.
     * */
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    /**
     * The playlist id is broadcasted in the PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcasts.
     * */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

    /**
     * Broadcasted when a requested playlist has been loaded.
     * */
    private static final String EVENT_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcasted when a requested playlist could not be loaded, because it is too old, was not found or
     * could not be read. The status extra indicates why the playlist couldn't be loaded.
     * */
    private static final String EVENT_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcasted when an error occurred or an operation was cancelled during loading, expanding or saving
     * of a playlist.
     * */
    private static final String EVENT_ERROR = ACTION_BASE + "broadcast.ERROR";
    /**
     * Broadcasted when a playlist has been expanded.
     * */
    private static final String EVENT_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcasted when a playlist has been saved to file.
     * */
    private static final String EVENT_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    /** Responsible for dispatching broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** The playlist that was most recently loaded or expanded. */
    private static Playlist currentPlaylist;

    /** The current status of the service. It is always saved to shared preferences when changed. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Used for loading and saving. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Flag indicating whether loading or expanding is cancelled. */
    private volatile boolean cancelled;

    /** Used for expanding. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1592903775_78d2c08b10_PlaylistManager() {
        super("Audioplayer_1592903775_78d2c08b10_PlaylistManager");
    }

    /** Creates an intent to load a playlist from a local file.
     *
     * @param _context the Context to create the service from
     * @param _filename the filename from which the playlist should be loaded.
     *
     * @return an Intent, configured to load the playlist from the specified file.
     * */
    static Intent createLoadIntent(Context _context, String _filename) {
        Intent intent = new Intent(ACTION_LOAD, null, _context, Audioplayer_1592903775_78d2c08b10_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, _filename);
        // 0 means the file is used however old it is; without this extra the one-day default would
        // apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads and deserializes a playlist.
     *
     * @param _filename the filename to read the playlist from
     *
     * @return the playlist that was loaded or {@code null} if read and/or deserialize failed.
     * */
    private Playlist loadPlaylist(String _filename, long _maxAgeMillisecs) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the time spent reading is not counted in
                // the age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, _filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistTimestamp = playlistLoader.timestamp;
                    long playlistAgeMillisecs = currentTimeMillis - playlistTimestamp;
                    // Example: a one-day limit is 86,400,000 ms, and a file stamped 25 hours ago
                    // has an age of 90,000,000 ms, so it is STALE. A timestamp in the future gives
                    // a negative age and is also STALE unless the limit is 0 or less.
                    if (_maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && (playlistAgeMillisecs <= _maxAgeMillisecs))) {
                        // If the loader is cancelled, none of these branches run. Null is
                        // returned and the status stays as the caller set it.
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else { // "result" is still null.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Gets the latest playlist status from shared preferences.
     *
     * @param _callingContext the context to get the shared preferences from
     *
     * @return the latest playlist status that was read from shared preferences or {@link PlaylistStatus#UNKNOWN}
     * if it didn't succeed.
     * */
    static PlaylistStatus readStatus(ContextWrapper _callingContext) {
        // This reads what storeStatus persisted, so it reports the last status even after the
        // service has stopped. A stored string that names no constant makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = _callingContext.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Sets the field {@link #currentPlaylist} to the specified playlist.
     *
     * @param _playlist the current playlist.
     * */
    static void setCurrentPlaylist(Playlist _playlist) {
        // Static, so the playlist outlives each instance of this service, which stops once its
        // intent queue is empty.
        currentPlaylist = _playlist;
    }

    /**
     * Serializes and writes a playlist to a file.
     *
     * @param _playlist the playlist to save
     * @param _filename the filename to write the playlist to
     */
    private void savePlaylist(Playlist _playlist, String _filename) {
        // A null or empty filename or a null playlist ends in ERROR_SAVING and an error broadcast.
        // A null filename adds no filename extra.
        boolean success = true;
        // Serialize and write the playlist.
        if (_playlist != null && _filename != null && !("".equals(_filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(_playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, _filename);
                // Stored before broadcasting, so a receiver that calls readStatus sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(_filename);
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
        } else success = false;
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(_filename, null);
        }
    }

    /**
     * Sets the new playlist status and saves it to the {@link #PREFS} shared preferences.
     *
     * @param _status the new status to save
     * */
    private void setStatus(PlaylistStatus _status) {
        // The field is set first because broadcastError reads it for its status extra. Every call
        // to broadcastError must come after the matching setStatus.
        status = _status;
        storeStatus(STATUS_KEY, _status);
    }

    /**
     * Broadcasts an {@link #EVENT_PLAYLIST_SAVED} event with the filename extra.
     *
     * @param _filename the filename in which the playlist was saved.
     * */
    private void broadcastSaved(String _filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, _filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the specified key & status combination in the shared preferences of this service, and commits
     * it.
     *
     * @param _key preference key.
     * @param _status the status to store.
     */
    private void storeStatus(String _key, PlaylistStatus _status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(_key, _status.name());
                // commit() blocks until the value is written. The callers run on the worker thread
                // of onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error event with extras.
     *
     * @param _filename The filename extra will only be added to the {@link #EVENT_ERROR} if this is non-null.
     * @param _playlistId The playlist id extra will only be added to the message if this is non-null.
     * */
    private void broadcastError(String _filename, String _playlistId) {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, not from a parameter.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (_filename != null) intent.putExtra(EXTRA_FILENAME, _filename);
        if (_playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     * @return the playlist that was most recently loaded, expanded or set.
     * */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if the latest stored status was {@link PlaylistStatus#EXPANDING}.
     *
     * @param _context The {@link Context} to get the SharedPreferences from.
     * */
    static boolean isExpanding(ContextWrapper _context) {
        return readStatus(_context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Determines if the latest stored status was {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param _context The {@link Context} to get the SharedPreferences from.
     * */
    static boolean isLoadingOrExpanding(ContextWrapper _context) {
        PlaylistStatus status = readStatus(_context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the latest stored status was {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param _context The {@link Context} to get the SharedPreferences from.
     * */
    static boolean isSavingOrExpanding(ContextWrapper _context) {
        PlaylistStatus playlistStatus = readStatus(_context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing (status SAVING) is not marked cancelled, so a save in progress
        // is left to finish. Loading and expanding are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order. CANCEL takes effect
     * earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent _intent) {
        if (_intent != null) {
            final String action = _intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = _intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result. A playlist read before the cancel
                    // arrived is dropped, and currentPlaylist keeps its old value.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // Broadcast the ID of the loaded playlist.
                        if (loadedPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction(EVENT_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the currently loaded playlist and create a new one.
                String playlistId = null;
                // Read once into a local so the whole expansion works on one playlist, even if
                // setCurrentPlaylist is called meanwhile.
                Playlist expandablePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (expandablePlaylist != null) {
                    playlistId = expandablePlaylist.id;
                    // Extras.
                    int filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing ID stays 0, which is no valid resource ID. getStringArray then
                    // throws Resources.NotFoundException out of onHandleIntent.
                    int titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = _intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save can still be requested and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                        return;
                    } else {
                        Resources res = null;
                        if (expandablePlaylist != null && (res = getResources()) != null) {
                            // Create a new playlist expander, copy the values from the currently loaded playlist
                            // and expand it.
                            playlistExpander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copy values from the currently loaded playlist and expand it.
                                playlistExpander.files = expandablePlaylist.files;
                                playlistExpander.titles = expandablePlaylist.titles;
                                playlistExpander.descriptions = expandablePlaylist.descriptions;
                                playlistExpander.trackTypes = expandablePlaylist.trackTypes;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a playlist expanded before the cancel arrived
                    // is not published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast the ID of the expanded playlist.
                        if (expandedPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction(EVENT_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. The status then moves on to SAVED
                            // or ERROR_SAVING, and a failure sends its own error broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, _intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent _intent, int _flags, int _startId) {
        // Runs on the main thread before the intent is queued, so the flags reach a load or expand
        // that is already running on the worker thread.
        if (_intent != null && ACTION_CANCEL.equals(_intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() with no start ID stops the service whatever else is queued, so intents
            // not yet handled are dropped.
            stopSelf();
        }
        // super queues the intent; a CANCEL intent that reaches onHandleIntent does nothing there.
        return super.onStartCommand(_intent, _flags, _startId);
    }

}
