package com.brilenor.kaliasiska.skareggae;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share. A screen loads the saved playlist through its PlaylistManager; on
 * the first run it sets a new playlist and expands it with the bundled tracks, saving after. It lists
 * the tracks in a grid, plays a track fetched through Downloader, and shows a track's info in dialog
 * 2 while dialog 3 tells that it is being read.
 */
public abstract class PlayerActivity extends Activity implements TrackAdapter.Listener {
    static final String PLAYLIST_FILE = "playlist";
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    private static final String EXTRA = "com.brilenor.kaliasiska.skareggae.PlaylistManager.extra.";

    private final List<AudioItem> items = new ArrayList<>();
    private RecyclerView tracks;
    private Downloader downloader;
    private TrackInfo.Request trackInfoRequest;
    private String trackInfoTitle;
    private String trackInfoText;

    /** The LOAD intent of the screen's PlaylistManager. */
    protected abstract Intent createLoadIntent(String filename);

    protected abstract String getActionPrefix();

    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBundledPlaylist();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(new TrackAdapter(items, this));
        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        finishTrackInfo();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (downloader != null) {
            downloader.close();
        }
        super.onDestroy();
    }

    /** The first run's playlist: the bundled tracks at the base URL of the settings. */
    private void expandBundledPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.name = getString(R.string.playlist_name);
        playlist.baseURL = getString(R.string.playlist_base_url);
        setCurrentPlaylist(playlist);
        startService(createLoadIntent(PLAYLIST_FILE)
                .setAction(getActionPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        items.addAll(AudioItem.fromPlaylist(this, playlist));
        tracks.getAdapter().notifyDataSetChanged();
        if (downloader == null) {
            downloader = new Downloader(this, playlist.id);
        }
    }

    protected final void fetch(AudioItem item, Downloader.Listener listener) {
        downloader.fetch(item, listener);
    }

    /** Plays a fetched track with AudioService, or shows why it could not be fetched. */
    protected final void play(AudioItem item, DownloadResult result, String statusMessage) {
        if (result != null) {
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, items.indexOf(item))
                    .putExtra(AudioService.EXTRA_FILE, result.file.getPath()));
        } else if (statusMessage != null) {
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows dialog 3 and reads the item's tags; only one of the three answers acts. */
    protected final void requestTrackInfo(AudioItem item, TrackInfoListener listener, Runnable onTimeout, Runnable onFailure) {
        finishTrackInfo();
        showDialog(3);
        trackInfoRequest = new TrackInfo.Request(item.url, listener, onFailure, onTimeout, TRACK_INFO_TIMEOUT_MILLIS);
    }

    /** Ends the pending track info request. */
    protected final void finishTrackInfo() {
        if (trackInfoRequest != null) {
            trackInfoRequest.finish();
            trackInfoRequest = null;
        }
    }

    /** A line of the track info, or null for an empty value. */
    protected final String line(int label, String value) {
        return TextUtils.isEmpty(value) ? null : getString(label, value);
    }

    /** Composes dialog 2 of the title and the lines that are not null. */
    protected final void setTrackInfo(String title, String... lines) {
        List<String> text = new ArrayList<>();
        for (String line : lines) {
            if (line != null) {
                text.add(line);
            }
        }
        trackInfoTitle = title;
        trackInfoText = TextUtils.join("\n", text);
    }

    protected final Dialog createTrackInfoDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(trackInfoTitle)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
