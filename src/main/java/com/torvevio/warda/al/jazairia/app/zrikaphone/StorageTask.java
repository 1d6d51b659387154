/*
 * Deletes the file at paths[0] on a worker thread, then reports the outcome to the callback on the
 * main thread.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background; success means the file is gone.
 */
class StorageTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    StorageTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing counts as success: delete returns false, but exists is
        // false too.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
