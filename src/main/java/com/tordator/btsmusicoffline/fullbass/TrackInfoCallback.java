package com.tordator.btsmusicoffline.fullbass;

/**
 * Receives the tags read from a track's file.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);

}
