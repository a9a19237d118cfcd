/*
 * Runs file deletions off the main thread and hands one combined result to a callback on the main
 * thread.
 */
package com.elralia.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and calls back on the main thread with whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            // The &= does not short-circuit, so every path is still tried after a failure. A file
            // that is already missing counts as gone, and no paths gives true.
            gone &= file.delete() || !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
