package com.tordator.btsmusicoffline.fullbass;

/**
 * Fills the player's track fields from info, or blanks artist, album and genre when info is null.
 */
final class Audioplayer_1584500678_04f34b4654$17 implements TrackInfoCallback {
	final Audioplayer_1584500678_04f34b4654 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1584500678_04f34b4654$17(Audioplayer_1584500678_04f34b4654 audioplayer_1584500678_04f34b4654, com.tordator.btsmusicoffline.fullbass.AudioItem audioitem) {
		this$0 = audioplayer_1584500678_04f34b4654;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(com.tordator.btsmusicoffline.fullbass.TrackInfo info) {
		// Dialog 3 is removed and playback state reset before any track field is written.
		this$0.removeDialog(3);
		Audioplayer_1584500678_04f34b4654.resetPlaybackState(this$0);
		this$0.trackTitle = val$audioItem.title;
		if (info != null) {
			this$0.artistName = info.artistName;
			this$0.albumName = info.albumName;
			this$0.genreName = info.genreName;
		} else {
			this$0.artistName = "";
			this$0.albumName = "";
			this$0.genreName = "";
		}
		this$0.lyricsUrl = "";
		this$0.artworkUrl = val$audioItem.artworkUrl;
		Audioplayer_1584500678_04f34b4654.applyTrackDetails(this$0);
		// Set after applyTrackDetails. Here prepareDialog runs only after every field is filled,
		// just before dialog 2 is shown.
		this$0.trackInfoReady = true;
		Audioplayer_1584500678_04f34b4654.prepareDialog(this$0);
		this$0.showDialog(2);
	}
}
