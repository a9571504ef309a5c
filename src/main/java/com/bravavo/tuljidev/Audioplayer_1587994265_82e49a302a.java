/*
 * Fits the generic Audioplayer to Audioplayer_1587994265_82e49a302a_PlaylistManager and to its own
 * callbacks. Load and expand intents, the loaded playlist and the action prefix all come from
 * static methods of that manager, so this object keeps no playlist itself and goes through the
 * getter and setter to reach it. The factory overrides make callbacks that hold this player, and
 * updateTrackInfo copies the six track fields below into the base class with a single setTrackInfo
 * call.
 */
package com.bravavo.tuljidev;

import android.content.Intent;

/**
 * The player joined to Audioplayer_1587994265_82e49a302a_PlaylistManager and its own callbacks.
 */
public class Audioplayer_1587994265_82e49a302a extends Audioplayer {

    // written by the callbacks
    String audioErrorMessage;
    /**
     * All null until assigned; updateTrackInfo passes them to setTrackInfo positionally,
     * trackDescription in the last slot.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoShown;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587994265_82e49a302a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename, int filesResId, int titlesResId, int descriptionsResId,
                              int trackTypesResId, boolean saveAfterExpanding) {
        // Every argument is passed straight through, with this player added in front.
        return Audioplayer_1587994265_82e49a302a_PlaylistManager.createExpandIntent(this, filename, filesResId, titlesResId, descriptionsResId,
                trackTypesResId, saveAfterExpanding);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audioplayer_1587994265_82e49a302a_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1587994265_82e49a302a_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1587994265_82e49a302a_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioResolver.AudioCallback newAudioCallback(AudioItem item) {
        // A new callback for each item, holding this player and that item.
        return new Audioplayer_1587994265_82e49a302a$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1587994265_82e49a302a$17(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audioplayer_1587994265_82e49a302a$18(this, item);
    }

    @Override
    Runnable newTrackErrorRunnable() {
        return new Audioplayer_1587994265_82e49a302a$19(this);
    }

    @Override
    void updateTrackInfo() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }
}
