/*
 * Fills the player activity's track fields from fetched track info for one item, using blank text
 * when the info is null. It then refreshes the views and the play button and opens the track info
 * dialog.
 */
package com.tordator.btsmusicoffline.fullbass;

final class ItemTrackInfoCallback implements TrackInfoCallback {

    final AudioPlayerActivity activity;
    final AudioItem item;

    ItemTrackInfoCallback(final AudioPlayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(AudioPlayerActivity.DIALOG_FETCHING);
		activity.resetPlaybackState();
		activity.mPlaylistId = item.playlistId;

		if (trackInfo != null) {
			activity.mTitle = trackInfo.title;
			activity.mArtist = trackInfo.artist;
			activity.mAlbumArtist = trackInfo.albumArtist;
		} else {
			activity.mTitle = "";
			activity.mArtist = "";
			activity.mAlbumArtist = "";
		}

		// Album text is blanked whether or not info arrived; only title, artist and album artist
		// are read from trackInfo.
		activity.mAlbum = "";

		activity.mAlbumArtUri = item.albumArtUri;

		activity.updateTrackInfoViews();
		activity.mIsTrackLoaded = true;
		activity.updatePlayButtonState();
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}

}
