/*
 * Joins the generic Audioplayer to Audioplayer_1587988345_7e629d675e_PlaylistManager and to its
 * own callback classes. Load and expand intents, the current playlist and the action prefix come
 * from static calls on that manager, so this player holds no playlist of its own and only reads or
 * replaces it through getLoadedPlaylist and setLoadedPlaylist. The four factory overrides build
 * callbacks that receive this player; the track fields below reach the base class only when
 * updateTrackInfo runs.
 */
package com.bravavo.tuljidev;

import android.content.Intent;

/**
 * The player joined to Audioplayer_1587988345_7e629d675e_PlaylistManager and its own callbacks.
 */
public class Audioplayer_1587988345_7e629d675e extends Audioplayer {

    // written by the callbacks
    String audioMessage;
    /**
     * Null until assigned; updateTrackInfo forwards them to setTrackInfo positionally,
     * trackLocation in the last slot.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    boolean showingTrackDetails;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587988345_7e629d675e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename, int filesResId, int titlesResId, int descriptionsResId,
                              int trackTypesResId, boolean saveAfterExpanding) {
        // Passes every argument through unchanged, adding this player as the first one.
        return Audioplayer_1587988345_7e629d675e_PlaylistManager.createExpandIntent(this, filename, filesResId, titlesResId, descriptionsResId,
                trackTypesResId, saveAfterExpanding);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audioplayer_1587988345_7e629d675e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1587988345_7e629d675e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1587988345_7e629d675e_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioResolver.AudioCallback newAudioCallback(AudioItem item) {
        // Each call builds a new callback bound to this player and the given item.
        return new Audioplayer_1587988345_7e629d675e$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1587988345_7e629d675e$17(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audioplayer_1587988345_7e629d675e$18(this, item);
    }

    @Override
    Runnable newTrackErrorRunnable() {
        return new Audioplayer_1587988345_7e629d675e$19(this);
    }

    @Override
    void updateTrackInfo() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }
}
