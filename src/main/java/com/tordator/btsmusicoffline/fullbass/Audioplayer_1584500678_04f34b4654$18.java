package com.tordator.btsmusicoffline.fullbass;

/**
 * Same result as the TrackInfoCallback with a null info: title and artwork come from the item, and
 * other fields are empty.
 */
final class Audioplayer_1584500678_04f34b4654$18 implements Runnable {
	final Audioplayer_1584500678_04f34b4654 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1584500678_04f34b4654$18(Audioplayer_1584500678_04f34b4654 audioplayer_1584500678_04f34b4654, com.tordator.btsmusicoffline.fullbass.AudioItem audioitem) {
		this$0 = audioplayer_1584500678_04f34b4654;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1584500678_04f34b4654.resetPlaybackState(this$0);
		// Unlike the callback path, prepareDialog runs here before the track fields are set.
		Audioplayer_1584500678_04f34b4654.prepareDialog(this$0);
		this$0.trackTitle = val$audioItem.title;
		this$0.artistName = "";
		this$0.albumName = "";
		this$0.genreName = "";
		this$0.lyricsUrl = "";
		this$0.artworkUrl = val$audioItem.artworkUrl;
		Audioplayer_1584500678_04f34b4654.applyTrackDetails(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
