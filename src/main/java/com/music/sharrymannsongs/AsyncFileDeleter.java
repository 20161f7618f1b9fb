package com.music.sharrymannsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on it. A file that is already gone
 * counts as deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread; false when any file that existed could not be deleted.
     */
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public AsyncFileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Null or empty paths are skipped and do not count as failures.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists() && !file.delete()) {
                    // One failure makes the result false, but the remaining paths are still tried.
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
