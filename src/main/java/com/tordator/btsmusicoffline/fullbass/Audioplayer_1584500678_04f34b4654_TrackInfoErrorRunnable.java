package com.tordator.btsmusicoffline.fullbass;

import android.widget.Toast;

/**
 * Closes the fetching dialog and shows a toast. The track fields and mIsTrackLoaded are left unchanged.
 */
final class Audioplayer_1584500678_04f34b4654_TrackInfoErrorRunnable implements Runnable {
	final AudioPlayerActivity activity;

	Audioplayer_1584500678_04f34b4654_TrackInfoErrorRunnable(AudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_FETCHING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
