package com.tordator.btsmusicoffline.fullbass;

/**
 * One entry of the audio cache: the state of a uri's download and where its file is.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean saved;
    String path = "";

    /**
     * A fresh item that is not in any cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

}
