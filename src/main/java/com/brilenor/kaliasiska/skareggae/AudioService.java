/*
 * Keeps at most one MediaPlayer, which each ACTION_PLAY start replaces, and records the started
 * track's index in the static playlist that the managers set through onPlaylistLoaded and
 * onPlaylistExpanded. The service binds nothing, is not sticky, and frees its player on
 * destruction.
 */
package com.brilenor.kaliasiska.skareggae;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that the PlaylistManagers loaded or expanded last. Started with
 * ACTION_PLAY, a track's index and its local file.
 */
public class AudioService extends Service {
    public static final String ACTION_PLAY = "com.brilenor.kaliasiska.skareggae.AudioService.action.PLAY";
    public static final String EXTRA_TRACK_INDEX = "com.brilenor.kaliasiska.skareggae.AudioService.extra.TRACK_INDEX";
    public static final String EXTRA_FILE = "com.brilenor.kaliasiska.skareggae.AudioService.extra.FILE";

    /** The playlist being played. Static, as the managers hand it over without a service instance. */
    static volatile Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and other actions are ignored; a missing index defaults to 0.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), intent.getStringExtra(EXTRA_FILE));
        }
        return START_NOT_STICKY;
    }

    private void play(int index, String file) {
        // Reading the volatile field once keeps the null check and the write on the same playlist
        // if a manager replaces it meanwhile.
        Playlist current = playlist;
        if (current != null) {
            current.currentIndex = index;
        }
        // The previous track stops here, before the new player is built.
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(file);
            // prepare blocks the calling thread until the file is ready.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            // The index stays recorded even though playback failed.
            e.printStackTrace();
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
