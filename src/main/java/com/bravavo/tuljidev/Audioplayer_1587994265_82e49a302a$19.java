package com.bravavo.tuljidev;

import android.widget.Toast;

final class Audioplayer_1587994265_82e49a302a$19 implements Runnable {
	final /* synthetic */ Audioplayer_1587994265_82e49a302a this$0;

	Audioplayer_1587994265_82e49a302a$19(final Audioplayer_1587994265_82e49a302a activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
