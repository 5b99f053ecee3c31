package com.brilenor.kaliasiska.skareggae;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of build 1580461035, with its own PlaylistManager.
 */
public class Audioplayer_1580461035_78f5d7d63d extends PlayerActivity {
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean infoLoaded;

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1580461035_78f5d7d63d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1580461035_78f5d7d63d_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1580461035_78f5d7d63d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580461035_78f5d7d63d_PlaylistManager.setCurrentPlaylist(playlist);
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

    /** Handles the result of a fetch: plays it, or shows the status message. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        play(item, result, statusMessage);
    }

    /** Composes the track info dialog from the info fields. */
    void updateTrackInfo() {
        setTrackInfo(infoTitle,
                line(R.string.track_artist, infoArtist),
                line(R.string.track_album, infoAlbum),
                line(R.string.track_year, infoYear),
                line(R.string.track_comment, infoComment),
                line(R.string.track_url, infoUrl));
    }

    /** Drops the old track info dialog, so that showDialog(2) builds it anew. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && infoLoaded) {
            return createTrackInfoDialog();
        }
        return super.onCreateDialog(id);
    }

    static final class DownloadListener
        implements Downloader.Listener
    {
        @Override
        public final void onStatus(String message, int code)
        {
            // Only errors and refusals replace the owner's statusMessage; every other code is ignored.
            if(code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_ERROR)
                owner.statusMessage = message;
        }

        @Override
        public final void onDownloaded(DownloadResult media)
        {
            // The download result is handed back to the owner together with the item this callback was
            // made for.
            owner.handleDownloadResult(item, media);
        }

        final Audioplayer_1580461035_78f5d7d63d owner;
        final AudioItem item;

        DownloadListener(Audioplayer_1580461035_78f5d7d63d activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }
    }

    static final class TrackInfoReceiver
        implements TrackInfoListener
    {
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // When info is null, artist, album and year are blanked. Title and URL always come from
            // the item, and the comment is always empty.
            owner.removeDialog(3);
            owner.finishTrackInfo();
            owner.infoTitle = item.title;
            if(info != null)
            {
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
                owner.infoYear = info.year;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            owner.infoComment = "";
            owner.infoUrl = item.url;
            owner.updateTrackInfo();
            // infoLoaded is set only after every info field is written and just before showDialog(2).
            owner.infoLoaded = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }

        final Audioplayer_1580461035_78f5d7d63d owner;
        final AudioItem item;

        TrackInfoReceiver(Audioplayer_1580461035_78f5d7d63d activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }
    }

    static final class TrackInfoTimeout
        implements Runnable
    {
        @Override
        public final void run()
        {
            // This gives the same result as a null track info, except that prepareTrackInfoDialog
            // runs before the fields are filled rather than after infoLoaded is set.
            owner.removeDialog(3);
            owner.finishTrackInfo();
            owner.prepareTrackInfoDialog();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoUrl = item.url;
            owner.updateTrackInfo();
            owner.infoLoaded = true;
            owner.showDialog(2);
        }

        final Audioplayer_1580461035_78f5d7d63d owner;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1580461035_78f5d7d63d activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }
    }

    static final class TrackInfoFailure
        implements Runnable
    {
        @Override
        public final void run()
        {
            owner.removeDialog(3);
            // Dialog 3 is removed first. The long duration keeps the message that track info could
            // not be fetched up longer.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1580461035_78f5d7d63d owner;

        TrackInfoFailure(Audioplayer_1580461035_78f5d7d63d activity)
        {
            owner = activity;
        }
    }
}
