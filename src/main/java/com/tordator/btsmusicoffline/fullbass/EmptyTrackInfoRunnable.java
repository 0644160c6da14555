/*
 * Loads one item into the player activity with blank title, artist, album artist and album text
 * but with the item's playlist id and artwork, then closes the fetching dialog and opens the track
 * info dialog.
 */
package com.tordator.btsmusicoffline.fullbass;

final class EmptyTrackInfoRunnable implements Runnable {

    final AudioPlayerActivity activity;
    final AudioItem item;

    EmptyTrackInfoRunnable(final AudioPlayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_FETCHING);
		activity.resetPlaybackState();
		// The button is refreshed here, before mIsTrackLoaded becomes true further down.
		activity.updatePlayButtonState();
		activity.mPlaylistId = item.playlistId;
		activity.mTitle = activity.mArtist = activity.mAlbumArtist = activity.mAlbum = "";
		activity.mAlbumArtUri = item.albumArtUri;
		activity.updateTrackInfoViews();
		activity.mIsTrackLoaded = true;
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}

}
