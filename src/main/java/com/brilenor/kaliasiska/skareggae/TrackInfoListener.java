package com.brilenor.kaliasiska.skareggae;

/**
 * Takes the tags of a track, or null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
