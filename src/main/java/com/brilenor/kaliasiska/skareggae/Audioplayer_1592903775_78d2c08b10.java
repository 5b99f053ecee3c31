/*
 * Player screen that routes PlayerActivity's playlist hooks to the static methods of its own
 * PlaylistManager and answers taps on tracks. A tap fetches the track with a DownloadListener,
 * which stores refusal or error messages in errorMessage and hands the result to
 * handleDownloadResult, which passes it to play with that message. A long tap requests track info
 * with three callbacks. The receiver and the timeout fill the info fields with title, artist,
 * album, genre, a blank comment and the item's URL, compose them, set trackInfoLoaded and show
 * dialog 2, which onCreateDialog builds only once that flag is true. The failure callback only
 * removes dialog 3 and shows a toast.
 */
package com.brilenor.kaliasiska.skareggae;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of build 1592903775, with its own PlaylistManager.
 */
public class Audioplayer_1592903775_78d2c08b10 extends PlayerActivity {
    /**
     * Shared by all DownloadListeners of this activity, so a refusal for one track stays here
     * until another refusal or error replaces it; nothing in this class clears it.
     */
    String errorMessage;
    /**
     * The six info fields below feed updateTrackInfo; the receiver and the timeout overwrite all
     * six each time.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Gates onCreateDialog for id 2; nothing in this class sets it back to false, so once one
     * track's info has been shown, id 2 always builds the track info dialog.
     */
    boolean trackInfoLoaded;

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1592903775_78d2c08b10_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1592903775_78d2c08b10_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1592903775_78d2c08b10_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592903775_78d2c08b10_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    public void onTrackClick(AudioItem item) {
        fetch(item, new DownloadListener(this, item));
    }

    @Override
    public void onTrackLongClick(AudioItem item) {
        requestTrackInfo(item, new TrackInfoReceiver(this, item),
                new TrackInfoTimeout(this, item), new TrackInfoFailure(this));
    }

    /** Handles the result of a fetch: plays it, or shows the error message. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // The message handed over is whatever errorMessage holds when the result arrives, which
        // may come from an earlier track.
        play(item, result, errorMessage);
    }

    /** Composes the track info dialog from the info fields. */
    void updateTrackInfo() {
        // Genre and URL take the places that other player screens give to other details; each
        // value is paired with its label resource by line.
        setTrackInfo(infoTitle,
                line(R.string.track_artist, infoArtist),
                line(R.string.track_album, infoAlbum),
                line(R.string.track_genre, infoGenre),
                line(R.string.track_comment, infoComment),
                line(R.string.track_url, infoUrl));
    }

    /** Drops the old track info dialog, so that showDialog(2) builds it anew. */
    void prepareTrackInfoDialog() {
        // Without this, the Activity would reuse the dialog it first built for id 2, and
        // showDialog(2) would not call onCreateDialog with the new fields.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Before any track info has arrived, id 2 is left to PlayerActivity.
        if (id == 2 && trackInfoLoaded) {
            return createTrackInfoDialog();
        }
        return super.onCreateDialog(id);
    }

    static final class DownloadListener implements Downloader.Listener
    {
        final Audioplayer_1592903775_78d2c08b10 audioplayer;
        final AudioItem item;

        DownloadListener(Audioplayer_1592903775_78d2c08b10 activity, AudioItem audioItem)
        {
            audioplayer = activity;
            item = audioItem;
        }

        @Override
        public final void onDownloaded(DownloadResult result)
        {
            // The item is the one tapped when this listener was made, not one looked up from the
            // result.
            audioplayer.handleDownloadResult(item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only errors and refusals store the message. All other codes are ignored.
            if ((code == Downloader.STATUS_REFUSED) || (code == Downloader.STATUS_ERROR))
                audioplayer.errorMessage = message;
        }
    }

    static final class TrackInfoReceiver implements TrackInfoListener
    {
        final Audioplayer_1592903775_78d2c08b10 audioplayer;
        final AudioItem item;

        TrackInfoReceiver(Audioplayer_1592903775_78d2c08b10 activity, AudioItem audioItem)
        {
            audioplayer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed and finishTrackInfo runs before any field changes.
            audioplayer.removeDialog(3);
            audioplayer.finishTrackInfo();
            audioplayer.infoTitle = item.title;
            // A null TrackInfo blanks artist, album and genre, so the dialog still shows the title
            // and the item's URL.
            if (info != null)
            {
                audioplayer.infoArtist = info.artist;
                audioplayer.infoAlbum = info.album;
                audioplayer.infoGenre = info.genre;
            }
            else
            {
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoGenre = "";
            }
            audioplayer.infoComment = "";
            audioplayer.infoUrl = item.url;
            audioplayer.updateTrackInfo();
            // Here trackInfoLoaded is set before prepareTrackInfoDialog is called.
            audioplayer.trackInfoLoaded = true;
            audioplayer.prepareTrackInfoDialog();
            // Because dialog 2 was just dropped, showDialog calls onCreateDialog, which finds
            // trackInfoLoaded true and builds from the new fields.
            audioplayer.showDialog(2);
        }
    }

    static final class TrackInfoTimeout
        implements Runnable
    {
        final Audioplayer_1592903775_78d2c08b10 audioplayer;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1592903775_78d2c08b10 activity, AudioItem audioItem)
        {
            audioplayer = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            audioplayer.removeDialog(3);
            audioplayer.finishTrackInfo();
            // Here prepareTrackInfoDialog runs before trackInfoLoaded is set, the reverse of
            // TrackInfoReceiver.
            audioplayer.prepareTrackInfoDialog();
            audioplayer.infoTitle = item.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
            audioplayer.infoComment = "";
            audioplayer.infoUrl = item.url;
            // Ends in the same fields as the receiver given null info; dropping dialog 2 early is
            // enough, since showDialog comes last.
            audioplayer.updateTrackInfo();
            audioplayer.trackInfoLoaded = true;
            audioplayer.showDialog(2);
        }
    }

    static final class TrackInfoFailure
        implements Runnable
    {
        final Audioplayer_1592903775_78d2c08b10 audioplayer;

        TrackInfoFailure(Audioplayer_1592903775_78d2c08b10 activity)
        {
            audioplayer = activity;
        }

        @Override
        public final void run()
        {
            // The info fields and trackInfoLoaded are left as they were.
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
