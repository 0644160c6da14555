/*
 * Passes a fetcher's callbacks for one item on to the player activity: a finished fetch goes to
 * handleFetchResult with the item, and progress codes -3 and -1 record the reported file name.
 */
package com.tordator.btsmusicoffline.fullbass;

final class ItemFetchListener implements TrackFetcher.FetchListener {

    final AudioPlayerActivity activity;
    final AudioItem item;

    ItemFetchListener(final AudioPlayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onFetchComplete(final FetchResult fetchResult) {
		activity.handleFetchResult(item, fetchResult);
	}

    @Override
	public final void onFetchProgress(final String fileName, final int progress) {
		if (progress == -3 || progress == -1) {
			activity.mFileName = fileName;
		}
	}

}
