/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, driven by intents
 * with LOAD, EXPAND, SAVE and CANCEL actions, and reports each outcome through app-local
 * broadcasts. onHandleIntent dispatches by action: loading goes through loadPlaylist and a
 * Playlist.PlaylistLoader, expanding feeds string-array resources to a Playlist.PlaylistExpander,
 * and saving wraps the playlist in a loader. The static currentPlaylist is shared across service
 * instances; LOAD, EXPAND and setCurrentPlaylist replace it, and EXPAND and SAVE act on it, so one
 * of those must have set it first. Every status change is persisted to private SharedPreferences,
 * where the static getStatus helpers read it. CANCEL is acted on in onStartCommand on the main
 * thread, setting flags that the worker thread checks after its long step.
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

public class Audioplayer_1587639139_c0b42bcf7e_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name used below begins with this prefix; the extras use a shorter
     * one.
     */
    public static String getPrefix()
    {
        return "com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.";
    }

    /**
     * Key under which saveStatus writes, and getStatus reads, the status name.
     */
    private static final String STATUS                      = "STATUS";

    /**
     * Static so the loaded playlist outlives each service instance and can be read through
     * getCurrentPlaylist after the service stops.
     */
    static private Playlist currentPlaylist   = null;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader    = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent. For the rest of this instance, every LOAD then reports
     * CANCELLED_LOADING, and every EXPAND with a current playlist reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled        = false;

    private      LocalBroadcastManager broadcastManager = null;

    public Audioplayer_1587639139_c0b42bcf7e_PlaylistManager() {
        super("Audioplayer_1587639139_c0b42bcf7e_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the age check in loadPlaylist, so a saved playlist is
     * accepted whatever its timestamp. The one-day default applies only to intents that lack this
     * extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
                "com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1587639139_c0b42bcf7e_PlaylistManager.class);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needs a Context, so it is fetched here rather than at field initialisation. All
        // broadcasts from this class go through it and stay inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader field also holds the save loader while status is SAVING, so that case is skipped
     * to avoid flagging a save as cancelled.
     */
    @Override
    public void onDestroy()
    {
        //flag loading as cancelled
        if(status != PlaylistStatus.SAVING)
            if(loader != null)
                if(loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel expanding.
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        // Call the superclass method
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
            if("com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction()))
            {
                //flag loading/expanding as cancelled
                cancelled = true;

                // Cancel loading.
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // Cancel expanding.
                if(expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which checks again for a loader or
                // expander that is still pending or running.
                stopSelf();
            }

        // A CANCEL intent is still handed to the superclass, so it reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, so loads, expands and saves never
     * overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.action.LOAD"
                    .equals(action))
            {
                // Status is set before validation, so isLoadingOrExpanding reports true right
                // away, even for a filename that is then rejected.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILENAME");
                // The default is one day.
                long maxAgeInMilliSecs = intent.getLongExtra(
                        "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null filename gives an ERROR broadcast with no FILENAME extra, because
                // broadcastError skips nulls. An empty one is sent as an empty string.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked only after the load returns. A playlist that finished
                // loading before CANCEL arrived is therefore discarded, not published.
                Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                //Handle cancellation
                if(cancelled
                ||
                        ( loader   != null && loader.isCancelled()   )
                ||
                        ( expander != null && expander.isCancelled() ))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else //loading not cancelled
                {
                    // A null result means loadPlaylist has already set NOT_FOUND, STALE or
                    // ERROR_LOADING, and that status travels in the broadcast below.
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                    "com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting, so receivers that call
                            // getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILENAME", filename);
                            bcastIntent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else //playlist is null if the file was not found, is stale or could not be loaded
                    {
                        //playlist is in error
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(
                                "com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE versus NOT_FOUND.
                        bcastIntent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.STATUS", status.name());
                        bcastIntent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            }
            else if ("com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.action.EXPAND"
                    .equals(action))
            {
                // EXPAND needs currentPlaylist to have been set by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; otherwise it ends in ERROR_EXPANDING with neither a filename
                // nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                if(currentPlaylist != null)
                {
                    // A local copy keeps the rest of this branch on one playlist even if the
                    // static field is replaced meanwhile.
                    final Playlist playlistToExpand = currentPlaylist;
                    // Each of the four extras must name a string-array resource. A missing extra
                    // gives 0, for which Resources.getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResID      = intent.getIntExtra(
                            "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResID     = intent.getIntExtra(
                            "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResID  = intent.getIntExtra(
                            "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResID = intent.getIntExtra(
                            "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String       filename = intent.getStringExtra(
                            "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILENAME");
                    boolean            saveAfterExpanding = false;

                    // A null filename passes this test, since "".equals(null) is false. The save
                    // flag is then read, and savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    //Handle cancellation
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if(playlistToExpand != null)
                    {
                        //Initialise expander
                        Resources r = getResources();
                        if(r != null)
                        {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                                                      playlistToExpand.name);
                            if(expander != null)
                            {
                                String[] filesArray = r.getStringArray(filesResID);
                                String[] titlesArray = r.getStringArray(titlesResID);
                                String[] descriptionsArray = r.getStringArray(descriptionsResID);
                                String[] trackTypesArray = r.getStringArray(trackTypesResID);
                                // The expanded tracks take their URL parts, default track type and
                                // region from the playlist being expanded.
                                expander.baseURL = playlistToExpand.baseURL;
                                expander.endURL = playlistToExpand.endURL;
                                expander.defaultTrackType = playlistToExpand.defaultTrackType;
                                expander.region = playlistToExpand.region;
                                playlist = expander.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    //Handle cancellation
                    if(expander != null && expander.isCancelled()
                    )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is set before the audio service is notified and before any
                        // save. A save then moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        //notify the audio service about the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                    "com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bcastIntent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        if(saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.action.SAVE"
                    .equals(action))
            {
                // Saves whatever currentPlaylist holds. If it is null or the filename is missing
                // or empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.action.CANCEL"
                    .equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled, errs, is stale, the file is not found or an
     * IOException occurs. It sets the matching status on every path except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Loading a playlist
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load leaves status at LOADING here; onHandleIntent then sees the
                // cancellation and sets CANCELLED_LOADING.
                if(loader.isCancelled() || loader.hasFailed())
                {
                    playlist = null; //flag this function to return null, so that this playlist pointer does not survive it.
                    if(loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    //check if the playlist is too old, don't return it if it is
                    long playlistAgeMS = now - loader.timestamp;
                    if(  maxAgeInMilliSecs > 0 ///< A maximum age is set.
                            &&
                            (
                                    ( playlistAgeMS < 0 ) ///< The playlist is too new.
                                            ||
                                            ( playlistAgeMS > maxAgeInMilliSecs ) ///< The playlist is too old.
                            )
                            )
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // Only this path yields a playlist and tells the audio service about it.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch ( FileNotFoundException fnf )
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the shared loader field, which is why onDestroy leaves the loader alone while status
     * is SAVING. fileSaveError starts true, so bad arguments and an IOException both end in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean fileSaveError = true;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null)
                return;

            try {
                // The flag is cleared only after save returns, so a save that throws never reports
                // SAVED.
                loader.save(this, filename);
                fileSaveError = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
            }
        }
        if(fileSaveError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted copy, so it returns the last status set by any instance, even one that
     * has been destroyed, and UNKNOWN if none was ever written. The stored value is always a
     * PlaylistStatus name written by saveStatus, which is what valueOf expects.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
                context.getSharedPreferences(
                        "com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager",
                        MODE_PRIVATE);
        if(sharedPref != null)
        {
            if(sharedPref.contains(STATUS))
                result =
                        PlaylistStatus.valueOf(
                                sharedPref.getString(STATUS,
                                                     PlaylistStatus.UNKNOWN.name())
                        );
        }
        return result;
    }

    /**
     * The field supplies the STATUS extra of the broadcasts, and the persisted copy serves the
     * static query helpers.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPref =
                getSharedPreferences(
                        "com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager",
                        MODE_PRIVATE);
        if(sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is in progress, judged from the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return
                (status == PlaylistStatus.LOADING) ||
                        (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return
                (status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status name, so callers must call setStatus first. FILENAME and
     * PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(
                "com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            bcastIntent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            bcastIntent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Sent only after loader.save has returned without throwing.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(
                "com.brilenor.kaliasiska.skareggae.Audioplayer_1587639139_c0b42bcf7e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1587639139_c0b42bcf7e_PlaylistManager.currentPlaylist = currentPlaylist;
    }

}
