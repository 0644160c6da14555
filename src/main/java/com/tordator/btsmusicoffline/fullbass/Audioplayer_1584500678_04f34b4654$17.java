package com.tordator.btsmusicoffline.fullbass;

/**
 * Fills the player's track fields from info, or blanks title, artist and album artist when info is null.
 */
final class Audioplayer_1584500678_04f34b4654$17 implements TrackInfoCallback {
	final AudioPlayerActivity this$0;
	final AudioItem val$audioItem;

	Audioplayer_1584500678_04f34b4654$17(AudioPlayerActivity audioplayer_1584500678_04f34b4654, com.tordator.btsmusicoffline.fullbass.AudioItem audioitem) {
		this$0 = audioplayer_1584500678_04f34b4654;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(com.tordator.btsmusicoffline.fullbass.TrackInfo info) {
		// Dialog 3 is removed and playback state reset before any track field is written.
		this$0.removeDialog(3);
		this$0.resetPlaybackState();
		this$0.mPlaylistId = val$audioItem.playlistId;
		if (info != null) {
			this$0.mTitle = info.title;
			this$0.mArtist = info.artist;
			this$0.mAlbumArtist = info.albumArtist;
		} else {
			this$0.mTitle = "";
			this$0.mArtist = "";
			this$0.mAlbumArtist = "";
		}
		this$0.mAlbum = "";
		this$0.mAlbumArtUri = val$audioItem.albumArtUri;
		this$0.updateTrackInfoViews();
		// Set after updateTrackInfoViews. Here updatePlayButtonState runs only after every field is filled,
		// just before dialog 2 is shown.
		this$0.mIsTrackLoaded = true;
		this$0.updatePlayButtonState();
		this$0.showDialog(2);
	}
}
