/*
 * Player screen that routes PlayerActivity's playlist hooks to the static methods of its own
 * PlaylistManager and answers taps on tracks. A tap fetches the track with a DownloadListener,
 * which keeps the message of a refusal or error and later hands the result to
 * handleDownloadResult, which passes it to play with that message. A long tap requests track info
 * with three callbacks. The receiver and the timeout fill the track fields, compose them with
 * updateTrackInfo, set trackInfoShown and show dialog 2, which onCreateDialog builds only once
 * that flag is true. The failure callback only removes dialog 3 and shows a toast.
 */
package com.brilenor.kaliasiska.skareggae;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of build 1587639139, with its own PlaylistManager.
 */
public class Audioplayer_1587639139_c0b42bcf7e extends PlayerActivity {
    /**
     * Every DownloadListener of this activity writes here, so it holds the last refusal or error
     * message, whichever track it came from; nothing in this class clears it, so play may be given
     * an older track's message.
     */
    String downloadStatusMessage;
    /**
     * The six track fields below are what updateTrackInfo composes; the receiver and the timeout
     * set all six before composing.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * Gates onCreateDialog for id 2; the receiver and the timeout set it, and nothing in this
     * class sets it back to false.
     */
    boolean trackInfoShown;

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1587639139_c0b42bcf7e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1587639139_c0b42bcf7e_PlaylistManager.getPrefix();
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1587639139_c0b42bcf7e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587639139_c0b42bcf7e_PlaylistManager.setCurrentPlaylist(playlist);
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

    /** Plays a fetched track, or shows the status message. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        play(item, result, downloadStatusMessage);
    }

    /** Composes the track info dialog from the track fields. */
    void updateTrackInfo() {
        // The title goes alone, and each other value is paired with its label resource by line;
        // the last line is the item's own description rather than anything from TrackInfo.
        setTrackInfo(trackTitle,
                line(R.string.track_artist, trackArtist),
                line(R.string.track_album, trackAlbum),
                line(R.string.track_year, trackYear),
                line(R.string.track_comment, trackComment),
                line(R.string.track_description, trackDescription));
    }

    /** Drops the old track info dialog, so that showDialog(2) builds it anew. */
    void prepareTrackInfoDialog() {
        // removeDialog discards the Activity's saved instance of managed dialog 2, so the next
        // showDialog(2) calls onCreateDialog again and builds from the current fields instead of
        // reusing the first dialog.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Until track info has first arrived, id 2 falls through to PlayerActivity like any other
        // id.
        if (id == 2 && trackInfoShown) {
            return createTrackInfoDialog();
        }
        return super.onCreateDialog(id);
    }

    // Passes download results for an audio item back to the activity
    static final class DownloadListener implements Downloader.Listener {
        final Audioplayer_1587639139_c0b42bcf7e outer;
        final AudioItem item;

        DownloadListener(Audioplayer_1587639139_c0b42bcf7e activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public void onDownloaded(DownloadResult result){
            // One listener is made per tap, so the result is paired with the item of that tap.
            outer.handleDownloadResult(item, result);
        }

        @Override
        public void onStatus(String message, int code) {
            // Only errors and refusals update the activity's message. All other codes are ignored.
            if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_ERROR) {
                outer.downloadStatusMessage = message;
            }
        }
    }

    // Shows the track info dialog once track info has been received
    static final class TrackInfoReceiver implements TrackInfoListener {
        final Audioplayer_1587639139_c0b42bcf7e outer;
        final AudioItem item;

        TrackInfoReceiver(Audioplayer_1587639139_c0b42bcf7e activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo trackdata) {
            outer.removeDialog(3);
            outer.finishTrackInfo();
            outer.trackTitle = item.title;
            // A null TrackInfo blanks artist, album and year, so the dialog still shows the title
            // and the item's description.
            if (trackdata != null) {
                outer.trackArtist = trackdata.artist;
                outer.trackAlbum = trackdata.album;
                outer.trackYear = trackdata.year;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackYear = "";
            }
            outer.trackComment = "";
            outer.trackDescription = item.description;

            // Fields are composed first, then the flag is set, then dialog 2 is dropped and shown,
            // so onCreateDialog sees trackInfoShown true and builds a fresh dialog.
            outer.updateTrackInfo();
            outer.trackInfoShown = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }

    // Shows the track info dialog with only the audio item's own details
    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1587639139_c0b42bcf7e outer;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1587639139_c0b42bcf7e activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public void run(){
            outer.removeDialog(3);
            outer.finishTrackInfo();
            // Dropping dialog 2 before the fields change is enough, since showDialog comes last;
            // the result is the same as the receiver given null info.
            outer.prepareTrackInfoDialog();
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackComment = "";
            outer.trackDescription = item.description;

            outer.updateTrackInfo();
            outer.trackInfoShown = true;
            outer.showDialog(2);
        }
    }

    // Reports that track info could not be retrieved
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1587639139_c0b42bcf7e outer;

        TrackInfoFailure(Audioplayer_1587639139_c0b42bcf7e activity) {
            outer = activity;
        }

        @Override
        public void run() {
            // Track fields and trackInfoShown are left untouched here.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
