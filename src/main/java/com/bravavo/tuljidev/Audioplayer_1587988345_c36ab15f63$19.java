package com.bravavo.tuljidev;

import android.widget.Toast;

/**
 * Shows a toast saying that the track info could not be read.
 */
final class Audioplayer_1587988345_c36ab15f63$19 implements Runnable {
	final Audioplayer_1587988345_c36ab15f63 this$0;

	Audioplayer_1587988345_c36ab15f63$19(Audioplayer_1587988345_c36ab15f63 self) {
		this$0 = self;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so only the toast remains on failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
