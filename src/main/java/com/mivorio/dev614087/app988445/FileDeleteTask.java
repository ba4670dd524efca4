/*
 * Runs the deletion on an AsyncTask worker thread and reports one combined flag through the
 * callback.
 */
package com.mivorio.dev614087.app988445;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success.
        boolean deleted = true;
        for (String path : paths) {
            final File file = new File(path);
            file.delete();
            // Success is judged by whether the file still exists, not by delete's return value, so
            // a path that was never there counts as deleted; a single surviving file makes the
            // whole result false.
            deleted &= !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null)
            callback.onResult(deleted);
    }
}
