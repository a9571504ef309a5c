/*
 * Plugs Audioplayer_1587988345_e589e07c17_PlaylistManager and a set of callback classes into the
 * generic Audioplayer. The intent overrides map onto the manager's newLoadIntent and
 * newExpandIntent, and the playlist and action prefix also come from static manager calls, so the
 * current playlist belongs to the manager, not to this player. Callbacks are built around this
 * player, and updateTrackInfo hands the six info fields below to the base class in one call.
 */
package com.bravavo.tuljidev;

import android.content.Intent;

/**
 * The player joined to Audioplayer_1587988345_e589e07c17_PlaylistManager and its own callbacks.
 */
public class Audioplayer_1587988345_e589e07c17 extends Audioplayer {

    // written by the callbacks
    String lastError;
    /**
     * Null until assigned; updateTrackInfo gives them to setTrackInfo by position, infoSource
     * last.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource;
    boolean showingTrackInfo;

    @Override
    Intent createLoadIntent(String filename) {
        // The manager's method is named newLoadIntent, not createLoadIntent; this override only
        // renames the call and adds this player.
        return Audioplayer_1587988345_e589e07c17_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename, int filesResId, int titlesResId, int descriptionsResId,
                              int trackTypesResId, boolean saveAfterExpanding) {
        return Audioplayer_1587988345_e589e07c17_PlaylistManager.newExpandIntent(this, filename, filesResId, titlesResId, descriptionsResId,
                trackTypesResId, saveAfterExpanding);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audioplayer_1587988345_e589e07c17_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1587988345_e589e07c17_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1587988345_e589e07c17_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioResolver.AudioCallback newAudioCallback(AudioItem item) {
        // Each call builds a separate callback holding this player and the item.
        return new Audioplayer_1587988345_e589e07c17$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1587988345_e589e07c17$17(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audioplayer_1587988345_e589e07c17$18(this, item);
    }

    @Override
    Runnable newTrackErrorRunnable() {
        return new Audioplayer_1587988345_e589e07c17$19(this);
    }

    @Override
    void updateTrackInfo() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource);
    }
}
