/*
 * Passes a track fetch for one AudioItem to AudioPlayerActivity: progress callbacks can only set
 * the activity's file name, and the final result goes, together with the item, to
 * handleFetchResult.
 */
package com.tordator.btsmusicoffline.fullbass;

final class Audioplayer_1584500678_04f34b4654_ItemFetchListener implements TrackFetcher.FetchListener {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1584500678_04f34b4654_ItemFetchListener(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetchProgress(String fileName, int progress) {
		// Only progress values -3 and -1 record the file name. Other values are dropped here.
		if (progress == -3 || progress == -1) {
			activity.mFileName = fileName;
		}
	}

	@Override
	public final void onFetchComplete(FetchResult result) {
		activity.handleFetchResult(item, result);
	}
}
