package com.bravavo.tuljidev;

/**
 * Callback that fills the player's track fields for one AudioItem and then shows the track info
 * dialog.
 */
final class TrackInfoCallback implements InfoCallback {

  /** The enclosing Activity. */
  final Audioplayer_1587988345_1a7259500f audioPlayer;

  /** The current AudioItem. */
  final AudioItem audioItem;

  /**
   * Creates a new InfoCallback for the specified track.
   * 
   * @param item The long-pressed AudioItem.
   */
  TrackInfoCallback(Audioplayer_1587988345_1a7259500f audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.audioItem = item;
  }

  /**
   * Called when the currently playing AudioItem's TrackInfo is received.
   */
  @Override
  public final void onTrackInfo(final TrackInfo info) {

    audioPlayer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);

    audioPlayer.stopTrackInfoRequest();
    audioPlayer.trackTitle = audioItem.title;

    // A null info clears artist, album and year, so values from the previous track are never
    // shown.
    if (info != null) {
      audioPlayer.trackArtist = info.artist;
      audioPlayer.trackAlbum = info.album;
      audioPlayer.trackYear = info.year;
    } else {
      audioPlayer.trackArtist = "";
      audioPlayer.trackAlbum = "";
      audioPlayer.trackYear = "";
    }
    audioPlayer.trackComment = "";

    audioPlayer.trackPath = audioItem.path;

    audioPlayer.updateTrackInfo();

    // Set after updateTrackInfo and before refreshControls.
    audioPlayer.trackInfoLoaded = true;
    audioPlayer.refreshControls();

    audioPlayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
