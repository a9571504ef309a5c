/*
 * Connects the generic Audioplayer to Audioplayer_1587988345_c36ab15f63_PlaylistManager and to its
 * own callbacks. Building intents, reading and replacing the playlist and naming the action prefix
 * are all static calls on that manager, so no playlist is stored in this class. The factory
 * overrides return callback objects given this player, and updateTrackInfo moves the fields below
 * into the base class with one setTrackInfo call.
 */
package com.bravavo.tuljidev;

import android.content.Intent;

/**
 * The player joined to Audioplayer_1587988345_c36ab15f63_PlaylistManager and its own callbacks.
 */
public class Audioplayer_1587988345_c36ab15f63 extends Audioplayer {

    // written by the callbacks
    String resolveError;
    /**
     * Null until assigned; updateTrackInfo passes them to setTrackInfo in the order written there,
     * which differs from this declaration.
     */
    String infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoLocation;
    boolean showingInfo;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587988345_c36ab15f63_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename, int filesResId, int titlesResId, int descriptionsResId,
                              int trackTypesResId, boolean saveAfterExpanding) {
        return Audioplayer_1587988345_c36ab15f63_PlaylistManager.createExpandIntent(this, filename, filesResId, titlesResId, descriptionsResId,
                trackTypesResId, saveAfterExpanding);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audioplayer_1587988345_c36ab15f63_PlaylistManager.getPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1587988345_c36ab15f63_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1587988345_c36ab15f63_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioResolver.AudioCallback newAudioCallback(AudioItem item) {
        // A new callback per item, bound to this player and that item.
        return new Audioplayer_1587988345_c36ab15f63$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1587988345_c36ab15f63$17(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audioplayer_1587988345_c36ab15f63$18(this, item);
    }

    @Override
    Runnable newTrackErrorRunnable() {
        return new Audioplayer_1587988345_c36ab15f63$19(this);
    }

    @Override
    void updateTrackInfo() {
        // Positional call: infoItemTitle fills the first slot and infoTitle the second, and no
        // genre field is passed.
        setTrackInfo(infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoLocation);
    }
}
