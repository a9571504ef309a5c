/*
 * Plays one local file at a time. Each start with a non-empty path extra drops the current
 * MediaPlayer, then prepares and starts a new one. The static playlist field is set by the two
 * playlist hooks.
 */
package com.bravavo.tuljidev;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Keeps the current playlist and plays the file it is started with.
 */
public class AudioService extends Service {

    static final String EXTRA_PATH = "com.bravavo.tuljidev.extra.PATH";

    /** The playlist the last LOAD or EXPAND produced. */
    static volatile Playlist currentPlaylist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
        if (path != null && path.length() > 0) {
            // Releasing first keeps only one player alive; a failed prepare also releases, which
            // leaves player null.
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(path);
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                release();
            }
        }
        // Not sticky, so a killed service is not restarted with a null intent; the null check
        // above still covers one.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
