package com.tordator.btsmusicoffline.fullbass;

/**
 * One track of a playlist: where it is fetched from and what is shown for it.
 */
public class AudioItem {

    final String playlistId;
    final String uri;
    final String title;
    final String description;
    final String type;
    final String albumArtUri;

    AudioItem(String playlistId, String uri, String title, String description, String type, String albumArtUri) {
        this.playlistId = playlistId;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.albumArtUri = albumArtUri;
    }

}
