package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean isDeleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
