package com.bravavo.tuljidev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a file's metadata off the main thread. Hands the result to the info callback, or runs
 * the failure runnable when the file cannot be read.
 */
public class AsyncInfoLoader extends AsyncTask<String, Void, TrackInfo> {

    private final InfoCallback callback;
    private final Runnable onFailure;

    public AsyncInfoLoader(InfoCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            // null marks a file that could not be read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onTrackInfo(info);
        } else {
            onFailure.run();
        }
    }
}
