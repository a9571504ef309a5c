package com.bravavo.tuljidev;

import android.widget.Toast;

/**
 * Shows a toast saying that the track info could not be read.
 */
final class Audioplayer_1587988345_c36ab15f63$19 implements Runnable {
	final Audioplayer_1587988345_c36ab15f63 player;

	Audioplayer_1587988345_c36ab15f63$19(Audioplayer_1587988345_c36ab15f63 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so only the toast remains on failure.
		player.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
