package com.tordator.btsmusicoffline.fullbass;

import android.widget.Toast;

/**
 * Closes the fetching dialog and shows a long toast. No track fields are changed.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final AudioPlayerActivity activity;

    TrackInfoErrorRunnable(final AudioPlayerActivity activity) {
		this.activity = activity;
	}

    @Override
	public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_FETCHING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
