/*
 * Checks that a play intent carrying a track index makes AudioService record that index as the
 * current one of the playlist it was given.
 */
package com.brilenor.kaliasiska.skareggae;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playingATrackRecordsItsIndex() {
        Playlist playlist = new Playlist();
        // Hands the service the playlist whose currentIndex is checked at the end.
        AudioService.onPlaylistLoaded(playlist);
        String file = "/data/track.mp3";
        // Gives the shadow player a 1000 ms length for the file, so setting it as the data source
        // succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent play = new Intent(AudioService.ACTION_PLAY, null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_FILE, file);

        Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);

        assertEquals(2, playlist.currentIndex);
    }
}
