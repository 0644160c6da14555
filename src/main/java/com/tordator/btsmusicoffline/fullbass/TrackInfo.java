package com.tordator.btsmusicoffline.fullbass;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags, read from its file; a missing tag is "".
 */
public class TrackInfo {

    final String title;
    final String artist;
    final String albumArtist;

    private TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        albumArtist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Returns null when the file's tags can't be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a file it can't read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

}
