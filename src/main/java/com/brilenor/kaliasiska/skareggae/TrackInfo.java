package com.brilenor.kaliasiska.skareggae;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags of the track at a URL off the main thread and answers on the main thread: the
     * listener with them (null when the track has none), onFailure when they can't be read, or
     * onTimeout when no answer comes in time. Only the first of the three acts, and none once the
     * request is finished.
     */
    static final class Request extends AsyncTask<String, Void, TrackInfo> {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final TrackInfoListener listener;
        private final Runnable onFailure;
        private final Runnable onTimeout;
        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (finish()) {
                    onTimeout.run();
                }
            }
        };
        private boolean pending = true;
        private boolean failed;

        Request(String url, TrackInfoListener listener, Runnable onFailure, Runnable onTimeout, long timeoutMillis) {
            this.listener = listener;
            this.onFailure = onFailure;
            this.onTimeout = onTimeout;
            handler.postDelayed(timeout, timeoutMillis);
            execute(url);
        }

        /** Ends the request. Returns whether it was pending. */
        boolean finish() {
            handler.removeCallbacks(timeout);
            boolean wasPending = pending;
            pending = false;
            return wasPending;
        }

        @Override
        protected TrackInfo doInBackground(String... urls) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                boolean noTags = info.artist == null && info.album == null && info.year == null && info.genre == null;
                return noTags ? null : info;
            } catch (RuntimeException e) {
                failed = true;
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (!finish()) {
                return;
            }
            if (failed) {
                onFailure.run();
            } else {
                listener.onTrackInfo(info);
            }
        }
    }
}
