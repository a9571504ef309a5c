package com.bravavo.tuljidev;

import android.os.AsyncTask;

import java.io.File;

/**
 * FileDeleteTask
 * Deletes files off the main thread and reports back on it.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean successfullyDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // a file that is already gone counts as deleted
            File file = new File(path);
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleteFinished(deleted);
        }
    }
}
