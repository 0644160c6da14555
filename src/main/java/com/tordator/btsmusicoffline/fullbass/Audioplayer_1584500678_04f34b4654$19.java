package com.tordator.btsmusicoffline.fullbass;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. The track fields and mIsTrackLoaded are left unchanged.
 */
final class Audioplayer_1584500678_04f34b4654$19 implements Runnable {
	final AudioPlayerActivity this$0;

	Audioplayer_1584500678_04f34b4654$19(AudioPlayerActivity audioplayer_1584500678_04f34b4654) {
		this$0 = audioplayer_1584500678_04f34b4654;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
