package com.brilenor.kaliasiska.skareggae;

import android.app.Application;

/**
 * Hands the application context to the helpers that are called without one.
 */
public class PlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.context = getApplicationContext();
        AudioCacheMap.context = getApplicationContext();
    }
}
