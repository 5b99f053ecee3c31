/*
 * Requests are handled in arrival order on the IntentService's one worker thread, while CANCEL is
 * recorded on the main thread in a concurrent map that the worker checks before starting and again
 * before writing each buffer. A request is cancelled when the last CANCEL of its URI is stamped at
 * or after the request's own TIMESTAMP: a request stamped 1000 with a cancel stamped 1500 stops,
 * while a later request stamped 2000 runs. A request with no TIMESTAMP counts as 0, so any CANCEL
 * of its URI stops it.
 */
package com.brilenor.kaliasiska.skareggae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The file is
 * written beside TO_PATH and moved there when complete, so no partial file is left behind.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.brilenor.kaliasiska.skareggae.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA = "com.brilenor.kaliasiska.skareggae.extra.";
    /** PROGRESS is sent at most this often. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the last CANCEL of each URI: downloads of it queued until then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** CANCEL is acted on here, on the main thread, so that it reaches a running download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL with no TIMESTAMP is stamped with the time it arrives.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL is still queued to the worker, which ignores it in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcast(String event, Intent request, Intent extras) {
        Intent intent = new Intent(PREFIX + "broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets receivers match the event by FROM_URI or
        // TO_PATH.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String reason) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        // The message is built from the request's URI and the reason.
        broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_download, fromUri, reason)));
    }

    /** The MIME type without its parameters, e.g. "text/html" of "text/html; charset=utf-8". */
    private static String mimeType(String contentType) {
        int end = contentType.indexOf(';');
        return (end < 0 ? contentType : contentType.substring(0, end)).trim().toLowerCase();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File part = new File(toPath + ".part");
        // DOWNLOADING is sent before connecting, so an ERROR may follow it without any PROGRESS.
        broadcast("DOWNLOADING", request, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes: 404 gives 4 and 304 gives 3, both errors.
            if (code / 100 != 2) {
                broadcastError(request, code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Checked only when the server names a type and the request lists unacceptable ones.
            if (contentType != null && unacceptable != null && unacceptable.contains(mimeType(contentType))) {
                broadcastError(request, contentType);
                return;
            }
            // The length is -1 when the server gives none, and TOTAL_BYTES is then -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first buffer always send PROGRESS.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before writing, so nothing read after a CANCEL reaches the file.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    // With buffers at 0, 100 and 260 ms, PROGRESS goes out at 0 and 260.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcast("PROGRESS", request, new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", request, null);
            } else if (part.renameTo(new File(toPath))) {
                broadcast("DOWNLOADED", request, null);
            } else {
                part.delete();
                broadcastError(request, toPath);
            }
        } catch (IOException e) {
            // A malformed URL also lands here, since MalformedURLException is an IOException;
            // deleting a part file that was never created does nothing.
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            // Runs on the early error returns as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
