package com.bravavo.tuljidev;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {

  /** The enclosing AudioPlayer. */
  final Audioplayer_1587988345_1a7259500f audioPlayer;

  /**
   * Displays an error message indicating that there was a problem retrieving track info.
   */
  ShowTrackErrorRunnable(Audioplayer_1587988345_1a7259500f audioPlayer) {
    this.audioPlayer = audioPlayer;
  }

  /**
   * Displays an error message.
   */
  @Override
  public final void run() {

    audioPlayer.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
    // Only the progress dialog is removed; track fields and trackInfoLoaded stay unchanged.
    Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
