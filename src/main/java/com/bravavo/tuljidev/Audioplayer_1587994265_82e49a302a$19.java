/*
 * Removes the getting-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.bravavo.tuljidev;

import android.widget.Toast;

final class Audioplayer_1587994265_82e49a302a$19 implements Runnable {
	final Audioplayer_1587994265_82e49a302a player;

	Audioplayer_1587994265_82e49a302a$19(final Audioplayer_1587994265_82e49a302a player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		// The player serves as the Context for the toast.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
