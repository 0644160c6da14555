package com.tordator.btsmusicoffline.fullbass;

/**
 * Fetch callback bound to one AudioItem. Fetched results are passed on to handleFetchResult.
 */
final class Audioplayer_1584500678_04f34b4654$16 implements TrackFetcher.FetchListener {
	final AudioPlayerActivity this$0;
	final AudioItem val$audioItem;

	Audioplayer_1584500678_04f34b4654$16(AudioPlayerActivity audioplayer_1584500678_04f34b4654, com.tordator.btsmusicoffline.fullbass.AudioItem audioitem) {
		this$0 = audioplayer_1584500678_04f34b4654;
		val$audioItem = audioitem;
	}

	@Override
	public final void onFetchProgress(String errormsg, int error) {
		// Only codes -3 and -1 record the message. Other error codes are dropped here.
		if (error == -3 || error == -1) {
			this$0.mFileName = errormsg;
		}
	}

	@Override
	public final void onFetchComplete(FetchResult result) {
		this$0.handleFetchResult(val$audioItem, result);
	}
}
