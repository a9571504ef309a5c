/*
 * Runnable that removes the progress dialog and tells the user that the track info could not be
 * obtained.
 */
package com.bravavo.tuljidev;

import android.widget.Toast;

final class Audioplayer_1587988345_7e629d675e$19 implements Runnable {

	private final Audioplayer_1587988345_7e629d675e owner;
	
	Audioplayer_1587988345_7e629d675e$19(Audioplayer_1587988345_7e629d675e owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(Audioplayer.DIALOG_GETTING_INFO);
		// The owner serves as the Context for the long toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
		
}
