/*
 * Asks AudioCacheService for a track and waits for the matching local broadcast, then unregisters
 * and calls the listener. The receiver is registered before the service is started, so no reply
 * can be missed; each fetch has its own receiver, removed at the first broadcast about its uri.
 */
package com.tordator.btsmusicoffline.fullbass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through AudioCacheService (downloaded, or already in the cache) and tells
 * the listener once, with the path or with a failed result.
 */
public class TrackFetcher {

    public interface FetchListener {
        void onFetchComplete(FetchResult result);

        void onFetchProgress(String fileName, int progress);
    }

    private static final String EXTRA_PREFIX = "com.tordator.btsmusicoffline.fullbass.extra.";

    private final Context context;

    TrackFetcher(Context context) {
        this.context = context;
    }

    void fetch(final AudioItem item, final FetchListener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status changes count only for ERROR (-1) and CANCELLED (-3); every other status
                // maps to 0 and is ignored; these are matched by FILE, not FROM_URI.
                if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                    String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                    // -1: the download failed, -3: it was cancelled
                    int progress = CacheItem.CacheStatus.ERROR.name().equals(status) ? -1
                            : CacheItem.CacheStatus.CANCELLED.name().equals(status) ? -3 : 0;
                    if (progress != 0 && item.uri.equals(intent.getStringExtra(EXTRA_PREFIX + "FILE"))) {
                        // Unregistering before notifying keeps the listener to one completion; a
                        // failure reports the last path segment, e.g. "b.wav" for ".../a/b.wav",
                        // and a null path.
                        broadcastManager.unregisterReceiver(this);
                        listener.onFetchProgress(Uri.parse(item.uri).getLastPathSegment(), progress);
                        listener.onFetchComplete(new FetchResult(item.uri, null));
                    }
                } else if (item.uri.equals(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    // DOWNLOADED and ALREADY_IN_CACHE both carry the cached path in TO_PATH.
                    listener.onFetchComplete(new FetchResult(item.uri, intent.getStringExtra(EXTRA_PREFIX + "TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        context.startService(new Intent("com.tordator.btsmusicoffline.fullbass.AudioCache.action.DOWNLOAD", null,
                context, AudioCacheService.class).putExtra(EXTRA_PREFIX + "FROM_URI", item.uri));
    }

}
