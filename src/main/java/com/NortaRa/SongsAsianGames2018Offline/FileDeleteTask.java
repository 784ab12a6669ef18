/*
 * Runs File.delete on the AsyncTask worker thread for the first path passed to execute, then hands
 * the boolean result to the callback on the main thread.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then tells the callback on
 * the main thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when the file does not exist or cannot be deleted; any paths after the first are
        // ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback is required; it runs once per task.
        callback.onComplete(success);
    }
}
