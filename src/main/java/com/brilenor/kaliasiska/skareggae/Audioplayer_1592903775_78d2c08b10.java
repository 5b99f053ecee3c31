package com.brilenor.kaliasiska.skareggae;

import android.app.Dialog;
import android.content.Intent;

/**
 * The player screen of build 1592903775, with its own PlaylistManager.
 */
public class Audioplayer_1592903775_78d2c08b10 extends PlayerActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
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
        fetch(item, new Audioplayer_1592903775_78d2c08b10$16(this, item));
    }

    @Override
    public void onTrackLongClick(AudioItem item) {
        requestTrackInfo(item, new Audioplayer_1592903775_78d2c08b10$17(this, item),
                new Audioplayer_1592903775_78d2c08b10$18(this, item), new Audioplayer_1592903775_78d2c08b10$19(this));
    }

    /** Handles the result of a fetch: plays it, or shows the error message. */
    static void access$3300(Audioplayer_1592903775_78d2c08b10 owner, AudioItem item, DownloadResult result) {
        owner.play(item, result, owner.errorMessage);
    }

    /** Ends the pending track info request. */
    static void access$5300(Audioplayer_1592903775_78d2c08b10 owner) {
        owner.finishTrackInfo();
    }

    /** Composes the track info dialog from the info fields. */
    static void access$5100(Audioplayer_1592903775_78d2c08b10 owner) {
        owner.setTrackInfo(owner.infoTitle,
                owner.line(R.string.track_artist, owner.infoArtist),
                owner.line(R.string.track_album, owner.infoAlbum),
                owner.line(R.string.track_genre, owner.infoGenre),
                owner.line(R.string.track_comment, owner.infoComment),
                owner.line(R.string.track_url, owner.infoUrl));
    }

    /** Drops the old track info dialog, so that showDialog(2) builds it anew. */
    static void access$5500(Audioplayer_1592903775_78d2c08b10 owner) {
        owner.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && trackInfoLoaded) {
            return createTrackInfoDialog();
        }
        return super.onCreateDialog(id);
    }
}
