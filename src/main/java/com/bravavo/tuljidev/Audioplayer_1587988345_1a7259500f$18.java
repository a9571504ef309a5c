package com.bravavo.tuljidev;

/**
 * Shows a track with only its title and path. The other fields are cleared and no TrackInfo is
 * needed.
 */
final class ShowTrackRunnable implements Runnable {

    /** The current AudioItem. */
    final AudioItem audioItem;
    /** The enclosing Activity. */
    final Audioplayer_1587988345_1a7259500f audioPlayer;

    /**
     * Creates a new Runnable to display the specified AudioItem.
     * 
     * @param item The AudioItem to display.
     */
    ShowTrackRunnable(Audioplayer_1587988345_1a7259500f audioplayer, AudioItem item) {
        this.audioPlayer = audioplayer;
        this.audioItem = item;
    }

    /**
     * Displays the specified AudioItem.
     */
    @Override
    public final void run() {

        audioPlayer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);

        audioPlayer.stopTrackInfoRequest();
        // Unlike TrackInfoCallback, controls are refreshed here before trackInfoLoaded is set.
        audioPlayer.refreshControls();
        
        audioPlayer.trackTitle = audioItem.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackYear = "";
        audioPlayer.trackComment = "";

        audioPlayer.trackPath = audioItem.path;

        audioPlayer.updateTrackInfo();

        audioPlayer.trackInfoLoaded = true;

        audioPlayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
