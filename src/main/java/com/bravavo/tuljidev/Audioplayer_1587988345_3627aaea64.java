/*
 * Adapts the shared Audioplayer base to one playlist manager and one set of callback classes.
 * Intent building, the playlist getter and setter and the action prefix all forward to static
 * methods of Audioplayer_1587988345_3627aaea64_PlaylistManager, so the loaded playlist is kept by
 * that manager rather than by a field of this player. The four factory overrides hand out callback
 * objects built around this player, and updateTrackInfo later pushes the fields below into the
 * base class.
 */
package com.bravavo.tuljidev;

import android.content.Intent;

/**
 * The player joined to Audioplayer_1587988345_3627aaea64_PlaylistManager and its own callbacks.
 */
public class Audioplayer_1587988345_3627aaea64 extends Audioplayer {

    // written by the callbacks
    String resolveError;
    /**
     * These six strings stay null until something assigns them; updateTrackInfo passes them to
     * setTrackInfo by position, in this order.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean infoDialogRequested;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587988345_3627aaea64_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename, int filesResId, int titlesResId, int descriptionsResId,
                              int trackTypesResId, boolean saveAfterExpanding) {
        return Audioplayer_1587988345_3627aaea64_PlaylistManager.createExpandIntent(this, filename, filesResId, titlesResId, descriptionsResId,
                trackTypesResId, saveAfterExpanding);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audioplayer_1587988345_3627aaea64_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1587988345_3627aaea64_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1587988345_3627aaea64_PlaylistManager.getPrefix();
    }

    @Override
    AudioResolver.AudioCallback newAudioCallback(AudioItem item) {
        // A fresh callback per request, given this player and the item it concerns.
        return new Audioplayer_1587988345_3627aaea64$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1587988345_3627aaea64$17(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audioplayer_1587988345_3627aaea64$18(this, item);
    }

    @Override
    Runnable newTrackErrorRunnable() {
        return new Audioplayer_1587988345_3627aaea64$19(this);
    }

    @Override
    void updateTrackInfo() {
        // Arguments map to setTrackInfo's parameters by position, so reordering them changes which
        // slot each value fills.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
