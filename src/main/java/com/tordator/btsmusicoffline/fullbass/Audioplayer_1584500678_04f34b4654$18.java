package com.tordator.btsmusicoffline.fullbass;

/**
 * Same result as the TrackInfoCallback with a null info: playlist id and artwork come from the item, and
 * other fields are empty.
 */
final class Audioplayer_1584500678_04f34b4654$18 implements Runnable {
	final AudioPlayerActivity this$0;
	final AudioItem val$audioItem;

	Audioplayer_1584500678_04f34b4654$18(AudioPlayerActivity audioplayer_1584500678_04f34b4654, com.tordator.btsmusicoffline.fullbass.AudioItem audioitem) {
		this$0 = audioplayer_1584500678_04f34b4654;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetPlaybackState();
		// Unlike the callback path, updatePlayButtonState runs here before the track fields are set.
		this$0.updatePlayButtonState();
		this$0.mPlaylistId = val$audioItem.playlistId;
		this$0.mTitle = "";
		this$0.mArtist = "";
		this$0.mAlbumArtist = "";
		this$0.mAlbum = "";
		this$0.mAlbumArtUri = val$audioItem.albumArtUri;
		this$0.updateTrackInfoViews();
		this$0.mIsTrackLoaded = true;
		this$0.showDialog(2);
	}
}
