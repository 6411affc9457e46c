/*
 * Deletes files in the background, then on the main thread calls onDeleted or onError on its
 * DeleteCallback.
 */
package com.elnorel.music2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports to its callback.
 */
class FileDeleteTask extends AsyncTask<String, Void, String> {
    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * @return null when every path is gone, else an error message
     */
    @Override
    protected String doInBackground(String... paths) {
        for (String path : paths) {
            File file = new File(path);
            // A path that was already absent counts as deleted. The first path that survives stops
            // the loop, and later paths are not tried.
            if (!file.delete() && file.exists()) {
                return "Could not delete " + path;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null) {
            this.callback.onDeleted();
        } else {
            this.callback.onError(error);
        }
    }
}
