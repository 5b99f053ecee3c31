/*
 * Each request lives in requests, keyed by its listener, from fetch until its file, refusal or
 * error is delivered; a second fetch with the same listener replaces the first's URL. Requests
 * made before the service is bound are queued all at once in onServiceConnected. The receiver
 * matches each broadcast to requests by URL, and a STATUS_CHANGE to ERROR moves a request into
 * failed until the next ERROR broadcast. close must be called once the owner is done, to
 * unregister the receiver and unbind the service.
 */
package com.brilenor.kaliasiska.skareggae;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches audio items into the audio cache named after a playlist, through the bound
 * AudioCacheService, and relays its broadcasts for each item's URL. Every request ends with
 * onDownloaded: the file, or null after an error (status -1) or a refusal (status -3).
 */
public class Downloader {
    public interface Listener {
        void onDownloaded(DownloadResult result);

        /** A status message; code -1 is an error, -3 a refused request, others tell of progress. */
        void onStatus(String message, int code);
    }

    /**
     * Codes passed to Listener.onStatus.
     */
    static final int STATUS_DOWNLOADING = 1;
    static final int STATUS_ERROR = -1;
    static final int STATUS_REFUSED = -3;
    private static final String EVENT = "com.brilenor.kaliasiska.skareggae.AudioCache.broadcast.";
    private static final String EXTRA = "com.brilenor.kaliasiska.skareggae.extra.";

    private final Context context;
    private final String cacheName;
    private AudioCacheService service;
    /** The URL of each listener's request; those made before the service is bound wait here. */
    private final Map<Listener, String> requests = new LinkedHashMap<>();
    /** Requests whose items failed, waiting for the error's message. */
    private final List<Listener> failed = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder of AudioCacheService; another binder
            // fails this cast.
            service = ((ServiceBinder<AudioCacheService>) binder).getService();
            service.setCacheFile(cacheName);
            // Iterates a copy because queue removes refused requests from the map while the loop
            // runs.
            for (Map.Entry<Listener, String> request : new ArrayList<>(requests.entrySet())) {
                queue(request.getKey(), request.getValue());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event is the action minus the prefix, e.g. "DOWNLOADED" of EVENT + "DOWNLOADED".
            String event = intent.getAction().substring(EVENT.length());
            if (event.equals("ERROR")) {
                // A download's error names no URL: it comes right after its item's change to ERROR.
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // Without ERROR_MESSAGE, the FILE extra stands in as the message.
                if (message == null) {
                    message = intent.getStringExtra(EXTRA + "FILE");
                }
                // All failed requests get the same message, since the broadcast names no URL.
                for (Listener listener : failed) {
                    listener.onStatus(message, STATUS_ERROR);
                    listener.onDownloaded(null);
                }
                failed.clear();
                return;
            }
            boolean statusChange = event.equals("STATUS_CHANGE");
            // STATUS_CHANGE carries the URL in FILE, the other events in FROM_URI.
            String url = intent.getStringExtra(EXTRA + (statusChange ? "FILE" : "FROM_URI"));
            // Iterates a copy because matching requests are removed inside the loop.
            for (Map.Entry<Listener, String> request : new ArrayList<>(requests.entrySet())) {
                Listener listener = request.getKey();
                if (!request.getValue().equals(url)) {
                    continue;
                }
                if (statusChange) {
                    // Any status but ERROR leaves the request waiting.
                    if (CacheItem.Status.ERROR.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                        requests.remove(listener);
                        failed.add(listener);
                    }
                } else if (event.equals("DOWNLOADING")) {
                    listener.onStatus(context.getString(R.string.status_downloading), STATUS_DOWNLOADING);
                } else {
                    requests.remove(listener);
                    listener.onDownloaded(new DownloadResult(new File(intent.getStringExtra(EXTRA + "TO_PATH"))));
                }
            }
        }
    };

    Downloader(Context context, String cacheName) {
        this.context = context;
        this.cacheName = cacheName;
        IntentFilter filter = new IntentFilter(EVENT + "STATUS_CHANGE");
        filter.addAction(EVENT + "DOWNLOADING");
        filter.addAction(EVENT + "DOWNLOADED");
        filter.addAction(EVENT + "ALREADY_IN_CACHE");
        filter.addAction(EVENT + "ERROR");
        // A broadcast matches only when each of its categories is in the filter, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void fetch(AudioItem item, Listener listener) {
        requests.put(listener, item.url);
        if (service != null) {
            queue(listener, item.url);
        }
    }

    private void queue(Listener listener, String url) {
        // A false answer means the service refused the URL; the request ends at once with a null
        // result.
        if (!service.queueDownload(url, false, false, null)) {
            requests.remove(listener);
            listener.onStatus(context.getString(R.string.download_refused), STATUS_REFUSED);
            listener.onDownloaded(null);
        }
    }

    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }
}
