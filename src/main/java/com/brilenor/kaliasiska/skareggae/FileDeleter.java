package com.brilenor.kaliasiska.skareggae;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and answers on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        /** True when every file was deleted. */
        void onDeleteResult(boolean result);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleteResult(result);
    }
}
