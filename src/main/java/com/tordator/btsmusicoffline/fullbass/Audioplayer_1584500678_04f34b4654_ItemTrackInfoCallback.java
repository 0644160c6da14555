package com.tordator.btsmusicoffline.fullbass;

/**
 * Fills the player's track fields from info, or blanks title, artist and album artist when info is null.
 */
final class Audioplayer_1584500678_04f34b4654_ItemTrackInfoCallback implements TrackInfoCallback {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1584500678_04f34b4654_ItemTrackInfoCallback(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The fetching dialog is removed and playback state reset before any track field is written.
		activity.removeDialog(AudioPlayerActivity.DIALOG_FETCHING);
		activity.resetPlaybackState();
		activity.mPlaylistId = item.playlistId;
		if (info != null) {
			activity.mTitle = info.title;
			activity.mArtist = info.artist;
			activity.mAlbumArtist = info.albumArtist;
		} else {
			activity.mTitle = "";
			activity.mArtist = "";
			activity.mAlbumArtist = "";
		}
		activity.mAlbum = "";
		activity.mAlbumArtUri = item.albumArtUri;
		activity.updateTrackInfoViews();
		// Set after updateTrackInfoViews. Here updatePlayButtonState runs only after every field is filled,
		// just before the track info dialog is shown.
		activity.mIsTrackLoaded = true;
		activity.updatePlayButtonState();
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
