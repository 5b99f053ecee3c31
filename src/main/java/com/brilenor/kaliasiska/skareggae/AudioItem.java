package com.brilenor.kaliasiska.skareggae;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One track of a playlist as the player screens list it.
 */
public class AudioItem {
    public final String title;
    public final String url;
    public final String description;

    AudioItem(String title, String url, String description) {
        this.title = title;
        this.url = url;
        this.description = description;
    }

    /**
     * The playlist's tracks, each at baseURL + file + endURL. A playlist kept without a base URL
     * takes the app's setting.
     */
    static List<AudioItem> fromPlaylist(Context context, Playlist playlist) {
        String baseURL = playlist.baseURL != null ? playlist.baseURL : context.getString(R.string.playlist_base_url);
        String endURL = playlist.endURL != null ? playlist.endURL : "";
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < playlist.files.length; i++) {
            items.add(new AudioItem(playlist.titles[i], baseURL + playlist.files[i] + endURL, playlist.descriptions[i]));
        }
        return items;
    }
}
