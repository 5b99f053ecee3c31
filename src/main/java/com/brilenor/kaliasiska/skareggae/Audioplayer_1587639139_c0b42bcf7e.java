package com.brilenor.kaliasiska.skareggae;

import android.app.Dialog;
import android.content.Intent;

/**
 * The player screen of build 1587639139, with its own PlaylistManager.
 */
public class Audioplayer_1587639139_c0b42bcf7e extends PlayerActivity {
    String downloadStatusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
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
        fetch(item, new Audioplayer_1587639139_c0b42bcf7e$16(this, item));
    }

    @Override
    public void onTrackLongClick(AudioItem item) {
        requestTrackInfo(item, new Audioplayer_1587639139_c0b42bcf7e$17(this, item),
                new Audioplayer_1587639139_c0b42bcf7e$18(this, item), new Audioplayer_1587639139_c0b42bcf7e$19(this));
    }

    /** Plays a fetched track, or shows the status message. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        play(item, result, downloadStatusMessage);
    }

    void finishTrackInfoRequest() {
        finishTrackInfo();
    }

    /** Composes the track info dialog from the track fields. */
    void updateTrackInfo() {
        setTrackInfo(trackTitle,
                line(R.string.track_artist, trackArtist),
                line(R.string.track_album, trackAlbum),
                line(R.string.track_year, trackYear),
                line(R.string.track_comment, trackComment),
                line(R.string.track_description, trackDescription));
    }

    /** Drops the old track info dialog, so that showDialog(2) builds it anew. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && trackInfoShown) {
            return createTrackInfoDialog();
        }
        return super.onCreateDialog(id);
    }
}
