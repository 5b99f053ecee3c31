package com.brilenor.kaliasiska.skareggae;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, and answers
 * SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA = "com.brilenor.kaliasiska.skareggae.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground service that writes a cache file. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /** Broadcasts the answer to a request, with the request's extras. */
    static void answer(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String event = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        answer(this, "com.brilenor.kaliasiska.skareggae.AudioCacheSaver.broadcast." + event, request);
    }
}
