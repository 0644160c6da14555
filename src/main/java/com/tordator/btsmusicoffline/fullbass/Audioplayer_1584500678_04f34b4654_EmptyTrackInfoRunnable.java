package com.tordator.btsmusicoffline.fullbass;

/**
 * Same result as the TrackInfoCallback with a null info: playlist id and artwork come from the item, and
 * other fields are empty.
 */
final class Audioplayer_1584500678_04f34b4654_EmptyTrackInfoRunnable implements Runnable {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1584500678_04f34b4654_EmptyTrackInfoRunnable(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_FETCHING);
		activity.resetPlaybackState();
		// Unlike the callback path, updatePlayButtonState runs here before the track fields are set.
		activity.updatePlayButtonState();
		activity.mPlaylistId = item.playlistId;
		activity.mTitle = "";
		activity.mArtist = "";
		activity.mAlbumArtist = "";
		activity.mAlbum = "";
		activity.mAlbumArtUri = item.albumArtUri;
		activity.updateTrackInfoViews();
		activity.mIsTrackLoaded = true;
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
