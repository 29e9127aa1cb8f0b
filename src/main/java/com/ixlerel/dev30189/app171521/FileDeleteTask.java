/*
 * Deletes each given path on a background thread. It reports on the main thread, through an
 * optional callback, whether every existing file was removed.
 */
package com.ixlerel.dev30189.app171521;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread; the callback learns whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as success. Only an existing file that fails to
            // delete sets success to false, and the loop still goes on through the remaining
            // paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback is optional; when it is null the result is simply dropped.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
