/*
 * Fills in the abstract player by forwarding playlist loading, expanding and the current playlist
 * to the static methods of its PlaylistManager. It also builds one new callback object per request
 * from this player and the tapped item.
 */
package com.bravavo.tuljidev;

import android.content.Intent;

/**
 * The player joined to Audioplayer_1587988345_1a7259500f_PlaylistManager and its own callbacks.
 */
public class Audioplayer_1587988345_1a7259500f extends Audioplayer {

    // written by the callbacks
    String resolveError;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
    boolean trackInfoLoaded;

    /**
     * Its playlist file name comes from the class name, here
     * Audioplayer_1587988345_1a7259500f.playlist.
     */
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587988345_1a7259500f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename, int filesResId, int titlesResId, int descriptionsResId,
                              int trackTypesResId, boolean saveAfterExpanding) {
        return Audioplayer_1587988345_1a7259500f_PlaylistManager.createExpandIntent(this, filename, filesResId, titlesResId, descriptionsResId,
                trackTypesResId, saveAfterExpanding);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audioplayer_1587988345_1a7259500f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1587988345_1a7259500f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1587988345_1a7259500f_PlaylistManager.getActionPrefix();
    }

    /**
     * Each tap gets its own callback object, carrying the tapped item.
     */
    @Override
    AudioResolver.AudioCallback newAudioCallback(AudioItem item) {
        return new AudioResultCallback(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    @Override
    Runnable newTrackErrorRunnable() {
        return new ShowTrackErrorRunnable(this);
    }

    /**
     * The argument order sets the lines of the info dialog: title, artist, album, year, comment,
     * path. Null or empty fields are dropped, so a title of Song, other fields null and a path of
     * /a.mp3 give the two lines Song and /a.mp3.
     */
    @Override
    void updateTrackInfo() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
    }
}
