package com.tordator.btsmusicoffline.fullbass;

/**
 * What the audio cache offers to the code bound to it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void requestMerge(String filename);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setProgress(String uri, int progress);

    void setProgress(String uri, int progress, CacheItem.CacheStatus status);

    void setSaved(String uri, boolean saved);

    CacheItem getCacheItem(String uri);

    String getPath(String uri);

}
