/*
 * Keeps one in-memory audio cache, registered under a filename, and coordinates the helper
 * services that download files into it and load it from or save it to storage. Requests arrive as
 * method calls or start-intents; each job is started as a service intent, and its outcome comes
 * back as a local broadcast to one of four inner receivers. The receivers update item status and
 * forward the result as this service's own BROADCAST_* actions. Pending downloads are counted so
 * the service stays in the foreground until the last one ends, and then saves the cache if it
 * changed since the last save. localBroadcastManager is assigned in onCreate, so every broadcast
 * helper depends on onCreate having run first.
 */
package com.tordator.btsmusicoffline.fullbass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service implementing AudioCacheApi for bound clients through LocalBinder and for start-intents
 * through onStartCommand. Its state is the current cache, its name, the loader and saver in
 * flight, and the set of pending download keys.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Broadcast actions
     */

    public static final String BROADCAST_DOWNLOADED   = "com.tordator.btsmusicoffline.fullbass.AudioCache.broadcast.DOWNLOADED";
    /**
     * DOWNLOADING, DOWNLOADED, DELETED and ALREADY_IN_CACHE broadcasts carry the item key in the
     * FROM_URI extra and a file path in the TO_PATH extra.
     */
    public static final String BROADCAST_DOWNLOADING   = "com.tordator.btsmusicoffline.fullbass.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED   = "com.tordator.btsmusicoffline.fullbass.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.tordator.btsmusicoffline.fullbass.AudioCache.broadcast.CANCELLED";
    /**
     * LOADED, SAVED and CANCELLED carry a cache filename in the FILENAME extra.
     */
    public static final String BROADCAST_LOADED    = "com.tordator.btsmusicoffline.fullbass.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED     = "com.tordator.btsmusicoffline.fullbass.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.tordator.btsmusicoffline.fullbass.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * ERROR always carries a FILE extra, which is empty when no detail is known; only the
     * key-and-message variant adds ERROR_MESSAGE.
     */
    public static final String BROADCAST_ERROR     = "com.tordator.btsmusicoffline.fullbass.AudioCache.broadcast.ERROR";
    /**
     * STATUS_CHANGE carries the CacheStatus enum name in STATUS and the item key in FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.tordator.btsmusicoffline.fullbass.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates, and
     * returned by defaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * The foreground notification and the progress updates share this id, so each progress update
     * replaces the foreground notification in place.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Private preferences file that holds one boolean per cache filename, stored under the key
     * PREFS_KEY_NOT_FOUND + filename; markNotFound sets it and requestMerge reads it.
     */
    private static final String PREFS_ID = "AudioCacheService";
    private static final String PREFS_KEY_NOT_FOUND = "notfound_";

    // caches registered by their unique filename
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Filename under which the current cache is registered and saved. It stays empty until the
     * first switch, and useCache treats an empty value as a reason to merge the unnamed cache into
     * the named one.
     */
    private String currentName = "";
    /**
     * When this is non-empty, a loader for the name is started once the running save reports any
     * outcome; it is cleared once the loader is started or the name is loaded.
     */
    private String queuedName = "";
    /**
     * isChanged compares these two times; both start at zero, so a new service reports no change
     * until recordChange runs.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Keys of downloads counted in pendingDownloads; the set is replaced by null when it becomes
     * empty, so isPending can return false without a lookup.
     */
    private Set<String> pendingKeys;
    /**
     * Count of open foreground holds: raised by startForegroundNotification and lowered by
     * finishPendingDownload, never below zero.
     */
    private int pendingDownloads;

    /**
     * Built once by getNotificationBuilder and reused, so progress updates only change the text
     * and the progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Filename of the loader run in flight; startLoader skips a repeat request for it, and the
     * loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when the name matches.
     */
    private String loaderFileName;
    /**
     * Filename of the save in flight; startSaver skips a second save of the same name, and the
     * saver receiver ignores results for any other name.
     */
    private String saverFileName;

    /**
     * Called after the STATUS_CHANGE broadcast, and only when non-null.
     */
    private AudioCacheApi.StatusListener userStatusListener;

    /**
     * Handed to every cache this service creates or adopts; it turns each delete outcome into a
     * DELETED broadcast or an ERROR broadcast carrying a message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Field initializers run in order, so deleteListener is already set here; statusListener is
     * declared later and is therefore attached in onCreate instead.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE,
            deleteListener);

    /**
     * Attached to the current cache; each status change marks the cache as changed, is broadcast
     * locally, and is then passed on to userStatusListener.
     */
    private StatusListener statusListener =
        new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheStatus status) {
                // Status changes count as unsaved changes, so saveIfChanged will write the cache
                // after the next check.
                recordChange();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.STATUS", status.name());
                intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);
                if (userStatusListener != null) {
                    userStatusListener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Handles FileDownloader results. A result is applied when it was started for the current
     * cache, or when the current cache holds the same key, so an item shared between caches stays
     * in sync.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // name of the cache the download was started for
            String filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the cache name that startDownload put on the request; a
            // missing name never counts as current.
            boolean isCurrent = filename != null && filename.equals(currentName);

            if ("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // from what uri
                String fromUri = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // UNKNOWN URI - not given
                    return;
                }
                // we are interested in this download only if it belongs to the current cache
                // or the current cache contains the uri
                if (!isCurrent && !currentCache.contains(fromUri)) {
                    return;
                }
                // to what path
                String toPath = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.TO_PATH");

                // update item status
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                // add to pending downloads
                addPendingKey(fromUri);

                // broadcast to receivers
                broadcastDownloading(fromUri, toPath);

            } else if ("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // from what uri
                String fromUri = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // UNKNOWN URI - not given
                    return;
                }

                // A key held by the current cache is updated here even when the download was
                // started for another cache.
                if (isCurrent || currentCache.contains(fromUri)) {

                    // to what path
                    String toPath = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.TO_PATH");

                    // update item status
                    currentCache.setSaved(fromUri, true);
                    // The saved flag is set before the status, so the status-change listeners
                    // already see the item marked as saved.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // play file if autoplay requested
                    if (intent.getBooleanExtra("com.tordator.btsmusicoffline.fullbass.extra.AUTOPLAY", false)) {
                        // The autoplay PendingIntent comes from the download request; a cancelled
                        // PendingIntent is ignored, and the cache update continues.
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.tordator.btsmusicoffline.fullbass.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Read before removePendingKey, because the removal would make isPending
                    // return false and the foreground count would never be lowered for this
                    // download.
                    boolean isPending = isCurrent || isPending(fromUri);
                    // remove URI from pending list
                    removePendingKey(fromUri);
                    // broadcast
                    broadcastDownloaded(fromUri, toPath);
                    // finish the pending download
                    if (isPending) {
                        // Lowers the count raised in startDownload; when it reaches zero the cache
                        // is saved if changed and the notification is removed.
                        finishPendingDownload();
                    }
                }

                // A download started for another cache is also recorded in that cache through
                // AudioCacheUpdater; this runs even when the current cache holds the key too. A
                // null or empty filename is ignored by enqueueSetDownloaded.
                if (!isCurrent) {
                    // send intent to update saved flag for the cache the download belongs to
                    String toPath = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.TO_PATH");
                    enqueueSetDownloaded(filename, fromUri, toPath, intent);
                }

            } else if ("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // from what uri
                String fromUri = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // UNKNOWN URI - not given
                    return;
                }

                if (isCurrent || currentCache.contains(fromUri)) {

                    // Both byte counts default to zero when an extra is missing.
                    long progress = intent.getLongExtra("com.tordator.btsmusicoffline.fullbass.extra.PROGRESS_BYTES", 0);
                    long filesize = intent.getLongExtra("com.tordator.btsmusicoffline.fullbass.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.TO_PATH");
                    // Shows only the last path segment, for example "/files/audio/track.mp3"
                    // becomes "track.mp3".
                    String name = (toPath != null) ? getFileName(toPath) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) filesize, (int) progress, false)
                            .build();
                    // Uses the foreground notification id, so the bar appears in the notification
                    // that keeps the service in the foreground.
                    notificationManager.notify(NOTIFICATION_ID, notification);

                }

            } else if ("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // from what uri
                String fromUri = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // UNKNOWN URI - not given
                    return;
                }

                if (isCurrent || currentCache.contains(fromUri)) {

                    // update item status
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // Only a counted download lowers the count; an uncounted key that belongs to
                    // the cache updates the status only.
                    if (isCurrent || isPending(fromUri)) {
                        // remove URI from pending list
                        removePendingKey(fromUri);
                        // finish the pending download
                        finishPendingDownload();
                    }

                }

            } else if ("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.ERROR".equals(action)) {

                // from what uri
                String fromUri = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    // UNKNOWN URI - not given
                    return;
                }

                if (isCurrent || currentCache.contains(fromUri)) {

                    // update item status
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // broadcast error
                    String errmsg = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.ERROR_MESSAGE");
                    // The message is sent through broadcastError(String), which puts it in the
                    // FILE extra of the ERROR broadcast.
                    if (errmsg != null && errmsg.length() > 0) {
                        broadcastError(errmsg);
                    } else {
                        broadcastError();
                    }

                    // Same rule as for CANCELLED: the count is only lowered for a download this
                    // service counted.
                    if (isCurrent || isPending(fromUri)) {
                        // remove URI from pending list
                        removePendingKey(fromUri);
                        // finish the pending download
                        finishPendingDownload();
                    }

                }

            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight. Every outcome clears saverFileName
     * so a new save can start, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.tordator.btsmusicoffline.fullbass.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    // The save time moves to now, so isChanged returns false until another change
                    // is recorded.
                    recordSave();
                    // cache was saved, forward this information

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared before the queued load starts, because startSaver refuses a second
                    // save of a name equal to saverFileName.
                    saverFileName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.tordator.btsmusicoffline.fullbass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    broadcastCancelled(filename);
                    saverFileName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.tordator.btsmusicoffline.fullbass.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED result with the MERGE_AND_DELETE flag comes from
     * requestMerge; a plain LOADED result is only used when it matches the current cache name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.tordator.btsmusicoffline.fullbass.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.tordator.btsmusicoffline.fullbass.extra.MERGE_AND_DELETE", false)) {
                        // Broadcasts LOADED only when the merge happened; mergeAndDelete returns
                        // false for the current name or for a name missing from the registry.
                        if (mergeAndDelete(filename)) {
                            recordChange();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentName)) {
                        // Switching with merge=true looks the name up in the registry; if a cache
                        // is found, the entries of the cache used until now are merged into it. If
                        // none is found, an empty cache is created and another load is started.
                        switchCache(filename,true);
                        if (filename.equals(queuedName)) {
                            queuedName = "";
                        }
                        recordChange();
                        broadcastLoaded(filename);
                        // Cleared only on this path; a LOADED result for a name other than
                        // currentName leaves loaderFileName set, and startLoader then skips that
                        // name.
                        loaderFileName = "";
                    }
                }
            } else if ("com.tordator.btsmusicoffline.fullbass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME");
                // Only the loader this service is waiting for produces a CANCELLED broadcast.
                if (filename != null && filename.equals(loaderFileName)) {
                    broadcastCancelled(filename);
                    loaderFileName = "";
                }
            } else if ("com.tordator.btsmusicoffline.fullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME");
                // A merge source that has no file is flagged in preferences, so requestMerge does
                // not start another loader for it.
                if (intent.getBooleanExtra("com.tordator.btsmusicoffline.fullbass.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            } else if ("com.tordator.btsmusicoffline.fullbass.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME");
                // Errors from merge loads are not broadcast; only the awaited plain load reports
                // ERROR.
                if (!intent.getBooleanExtra("com.tordator.btsmusicoffline.fullbass.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache; a key still
     * counted here is removed and its foreground hold is released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, final Intent intent) {
            String action = intent.getAction();
            boolean autoplay;
            String key, path;
            PendingIntent autoplayIntent;
            if ("com.tordator.btsmusicoffline.fullbass.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get the key which represents the url of this item
                key = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.KEY");
                if (key == null || key.length() <= 0) {
                    // If key is not given then we can't do anything
                    return;
                }
                // Get path
                path = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.PATH");
                // Get autoplay information - play music if needed
                autoplay = intent.getBooleanExtra("com.tordator.btsmusicoffline.fullbass.extra.AUTOPLAY", false);
                // Autoplay is fired here because the intent sent to the updater carries the extras
                // copied from the original download broadcast.
                if (autoplay) {
                    autoplayIntent = intent.getParcelableExtra(
                            "com.tordator.btsmusicoffline.fullbass.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // No need to react on this
                        }
                    }
                }
                // DOWNLOADED is broadcast in both cases; the count is only lowered when the key
                // was pending.
                if (isPending(key)) {
                    removePendingKey(key);
                    broadcastDownloaded(key, path);
                    finishPendingDownload();
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.tordator.btsmusicoffline.fullbass.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingKey(key);
                    finishPendingDownload();
                }
            } else if ("com.tordator.btsmusicoffline.fullbass.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingKey(key);
                    finishPendingDownload();
                }
            }
        }
    }

    /**
     * Every call must be matched by one finishPendingDownload call, or the service stays in the
     * foreground.
     */
    private void startForegroundNotification(final Notification notification) {
        ++pendingDownloads;
        startForeground(NOTIFICATION_ID, notification);
    }


    /**
     * Wall-clock times: a change at 1000 ms and a save at 900 ms make isChanged true; a later save
     * at 1100 ms makes it false.
     */
    private void recordChange() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void recordSave() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * A change and a save in the same millisecond count as no change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Also used by the updater receiver for downloads finished on behalf of another cache.
     */
    final void broadcastDownloaded (String file, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI", file);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built on the app context with the NOTIFICATION_CHANNEL_ID channel created in onCreate;
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sent when FileDownloader reports that the transfer started, after the item status has
     * changed to DOWNLOADING.
     */
    private void broadcastDownloading (String file, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI", file);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With two downloads the count goes 2 to 1, so the service stays in the foreground, and then 1
     * to 0, so the cache is saved if changed and the notification is removed. A count already at
     * zero is held at zero.
     */
    private void finishPendingDownload() {
        --pendingDownloads;
        if (pendingDownloads <= 0) {
            pendingDownloads = 0;
            // Check if file needs to be saved
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The set is created on the first key; adding a key twice leaves one entry.
     */
    private void addPendingKey(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * Returns false for a null key and when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingKeys != null && key != null && pendingKeys.contains(key);
    }

    /**
     * Dropping the empty set keeps isPending cheap and lets addPendingKey start a new set.
     */
    private void removePendingKey(String key) {
        if (pendingKeys != null) {
            pendingKeys.remove(key);
            if (pendingKeys.isEmpty()) {
                pendingKeys = null;
            }
        }
    }

    // asks the updater to mark the item as downloaded in the cache stored under filename
    private void enqueueSetDownloaded(String filename, String key, String path, Intent source) {
        // Nothing is sent unless the cache name, the key and the path are all non-empty.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.tordator.btsmusicoffline.fullbass.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // The copied extras carry AUTOPLAY and AUTOPLAY_INTENT along; the explicit puts
                // that follow override any extras of the same name.
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.KEY", key);
            intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.PATH", path);
            // Started as a foreground service, because the updater may have to run while the app
            // is in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Adopts the cache loaded under filename as the current cache: the current entries are merged
     * into it, it is re-registered under currentName, and the stored file and the registry entry
     * for filename are removed. Returns true when that was done.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentName)) {
            return false;
        }
        AudioCacheMap cacheToMerge = findCache(filename);
        if (cacheToMerge == null) {
            return false;
        }
        if (cacheToMerge != null) {
            // The loaded cache gets this service's listeners, so its deletes and status changes
            // are reported like those of the previous cache.
            cacheToMerge.deleteListener = this.deleteListener;
            cacheToMerge.statusListener = this.statusListener;
            if (cacheToMerge != currentCache && currentCache != null) {
                // The direction matters: the loaded cache absorbs the current entries, and then it
                // replaces currentCache.
                cacheToMerge.mergeFrom(currentCache);
            }
            currentCache = cacheToMerge;
            // After this the merged data lives under currentName, so a later save writes it to
            // that name's file.
            registerCache(currentName, currentCache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory; the file
        // is deleted in the background and the result is ignored.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(final boolean success) {
                }
            }).execute(path);
        }
        // Flagged so requestMerge never loads this name again.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(filename);
        }
        return true;
    }

    /**
     * Pass a cache with a unique filename to make it available
     * in the cache registry.
     * Passing null cache deregisters the cache with the passed key.
     *
     * @param filename unique filename of the cache
     * @param cache AudioCacheMap instance associated with the filename
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty or null filename is ignored; a null cache removes the entry. The registry is
        // static and concurrent, so it outlives a single service instance.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Find a cache that was previously paired with passed unique filename
     * using registerCache().
     * If no cache is found, null is returned.
     *
     * @param filename unique filename of the cache
     * @return AudioCacheMap instance associated with filename
     */
    public static AudioCacheMap findCache(String filename) {
        // Returns null until the first registerCache call creates the registry.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Cuts at the last slash, or at the last backslash only when there is no slash:
     * "/data/music/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", and a null path gives "".
     */
    private static String getFileName(String path) {
        String name = path != null ? path : "";
        int p = name.lastIndexOf('/');
        if (p < 0) {
            p = name.lastIndexOf('\\');
        }
        if (p >= 0) {
            name = name.substring(p + 1);
        }
        return name;
    }

    /**
     * Gives package code the size used when a cache is created.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Loads the cache stored under the passed filename and merges it into
     * the current cache, unless it was marked as not found before.
     */
    @Override
    public final void requestMerge(String filename) {
        // Only a name that is neither flagged as not found nor equal to the current name starts a
        // loader with MERGE_AND_DELETE; the result arrives as LOADED in the loader receiver.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREFS_KEY_NOT_FOUND + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentName)) {
                    // start merge
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME", filename);
                    intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Three cases: the same name does nothing; with no current name the unnamed cache is merged
     * into the named one; otherwise the current cache is registered and saved under its name and
     * the new name is switched to without merging.
     */
    public final void useCache(final String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentName)) {
                    // Already using the same cache
                    return;
                }
                if (currentName == null || currentName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // register the current cache before saving it
                registerCache(currentName, currentCache);
                // Registered first, so the saver can find the cache under its name and a later
                // useCache back to it finds it in memory.
                saveCache(currentName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * apply writes in the background, so a requestMerge in the same process already sees the flag
     * through the in-memory preferences.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_KEY_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Used by deleteListener and by the deleteCache callback once a file has been removed.
     */
    final void broadcastDeleted(final String key, final String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI", key);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Sent by startDownload when the file is cached and present on disk, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache(final String key, final String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI", key);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Sent after a plain load has become the current cache or after a merge source was adopted.
     */
    final void broadcastLoaded(final String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Used for cancelled loads and cancelled saves alike; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(final String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Used when no detail is available; FILE is the empty string.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);

    }

    private void broadcastError(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Puts the item key in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastError(String file, String message) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Records the name in loaderFileName before starting, so a second request for the same name is
     * ignored until a result clears it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME", filename);
            loaderFileName = filename;
            startService(intent);
            // If this is queued then it is handled so de-queue it
            if (filename.equals(queuedName)) {
                queuedName = "";
            }
        }
    }

    /**
     * Returns a LocalBinder around this instance for in-process clients.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later; low importance with lights,
        // vibration, badge and lock-screen display turned off keeps the download notification
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Notification Channel (only on Oreo and above)
            NotificationChannel channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A cache cleared earlier in onDestroy, or the shared EMPTY_CACHE, is replaced by a new
        // cache, so the service never writes into the shared empty instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Attached here because the field initializer of currentCache runs before statusListener
        // is assigned.
        currentCache.statusListener = this.statusListener;

        // BROADCAST RECEIVERS

        if (downloaderReceiver == null) {
            // Each receiver is registered only once; all four listen on the local broadcast
            // manager with the default category that every result broadcast adds.
            IntentFilter filter = new IntentFilter("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordator.btsmusicoffline.fullbass.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh receiver starts with no save in flight.
                saverFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordator.btsmusicoffline.fullbass.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // A fresh receiver starts with no load in flight.
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordator.btsmusicoffline.fullbass.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tordator.btsmusicoffline.fullbass.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first, so no late result touches the cache while it is being
     * released.
     */
    @Override
    public void onDestroy() {
        // UNREGISTER BROADCAST RECEIVERS

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // SAVE CACHE (IF NEEDED)

        saveIfChanged();

        // CLEAN AND DEALLOC

        if (currentCache != null) {
            // The listeners are detached from the cache, which may stay in the static registry
            // after this service is gone.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests arrive as actions; START and SET_ITEM only bring the service up. The return
        // value tells the system not to restart the service after it is killed.
        final String action = intent.getAction();
        String filename;
        if (action.equals("com.tordator.btsmusicoffline.fullbass.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.tordator.btsmusicoffline.fullbass.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra the current cache name is used; if that is empty too,
            // startSaver ignores the request.
            filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when a change was recorded after the last
            // save.
            if (intent.getBooleanExtra("com.tordator.btsmusicoffline.fullbass.extra.ONLY_IF_CHANGED", false)) {
                if (isChanged()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.tordator.btsmusicoffline.fullbass.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentName; startLoader ignores empty names and names already
            // loading.
            filename = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.tordator.btsmusicoffline.fullbass.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.tordator.btsmusicoffline.fullbass.AudioCache.action.DOWNLOAD")) {
            // The boolean result of startDownload is not used here; the outcome is reported only
            // through broadcasts.
            startDownload(
                intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI"),
                intent.getBooleanExtra("com.tordator.btsmusicoffline.fullbass.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.tordator.btsmusicoffline.fullbass.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.tordator.btsmusicoffline.fullbass.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.tordator.btsmusicoffline.fullbass.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI");
            // The FROM_URI extra holds the key of the item whose file should be deleted.
            deleteCache(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * The delegating methods below do nothing or return an empty value when currentCache is null,
     * which is the case after onDestroy.
     */
    @Override
    public final void setStatus (String uri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    @Override
    public final void setProgress (String uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgress (String uri, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress, status);
        }
    }

    @Override
    public final void setSaved(String uri, boolean saved) {
        if (currentCache != null) {
            currentCache.setSaved(uri, saved);
        }
    }

    @Override
    public final CacheItem getCacheItem (String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        // Returns CacheItem.empty() rather than null when there is no cache.
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if (currentCache != null) {
            return this.currentCache.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (currentCache != null) {
            return this.currentCache.isCached(uri);
        }
        return false;
    }

    public final String getCacheDirectory () {
        if (currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }


    @Override
    public final String getPath (String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    public final String getKeyName (String uri) {
        if (currentCache != null) {
            return currentCache.getKeyName(uri);
        }
        return "";
    }

    /**
     * Makes filename the current cache name. A registered cache is reused, and with merge the
     * previous entries are merged into it; an unregistered name gets a new empty cache and a
     * loader for its stored file.
     */
    private void switchCache (String filename, boolean merge) {
        AudioCacheMap cacheToLoad = findCache(filename);
        if (cacheToLoad == null) {
            // creates an empty record
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            // have status-listener set
            currentCache.statusListener = this.statusListener;
            // Registered at once, so findCache returns this cache for later switches to the same
            // name.
            registerCache(filename, currentCache);
            // load the stored cache for this filename
            startLoader(filename);
        } else {
            cacheToLoad.deleteListener = this.deleteListener;
            cacheToLoad.statusListener = this.statusListener;
            if (merge && currentCache != null && cacheToLoad != currentCache) {
                cacheToLoad.mergeFrom(currentCache);
            }
            currentCache = cacheToLoad;
        }
        // Set in both branches, so the loader receiver accepts the LOADED result for this name.
        currentName = filename;
    }

    /**
     * Saves under currentName; startSaver ignores the call while currentName is empty.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentName, currentCache);
        }
    }

    private void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    // registers the cache and starts the saver for it, unless it is already being saved
    private void startSaver(String filename, AudioCacheMap cache) {
        // Requires a name and a cache, and skips a name whose save is already in flight.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(saverFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FILENAME", filename);
            saverFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or a download was
     * started; returns false when there is no cache, no key or no connection. Every path that
     * starts no download releases the foreground hold it took.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Repeated requests for a pending key return at once and leave the count unchanged.
        if (isPending(uri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each call that gets past the isPending check raises pendingDownloads by one and keeps
        // the service in the foreground. It stays there until finishPendingDownload has been
        // called as many times; a call that starts no download finishes its own at once.
        startForegroundNotification(notification);

        if (currentCache == null || uri == null || uri.length() <= 0) {
            finishPendingDownload();
            return false;
        }

        // if we don't overwrite file then check whether it is already cached
        if (!overwrite) {

            boolean isCached = currentCache.isCached(uri);

            // With overwrite set this check is skipped, and the file is downloaded again.
            if (isCached) {

                String path = currentCache.getPath(uri);
                File file = new File(path);

                // if the file is missing it gets downloaded again
                if (file.exists()) {

                    // The item is marked READY because the file on disk is reused without
                    // downloading.
                    currentCache.setStatus(uri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(uri, path);

                    finishPendingDownload();
                    return true;

                }

            }

        }

        // Without a connection the request fails after releasing its hold; the item status is left
        // as it was.
        if (!ConnectionChecker.isAvailable()) {
            finishPendingDownload();
            return false;
        }

        // QUEUED lets cancelDownload cancel the item before FileDownloader reports DOWNLOADING.
        currentCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        // make sure the cache directory exists
        File dir = new File(currentCache.getDirectory());
        // The directory has to exist before FileDownloader writes into it; mkdirs does nothing
        // when it is already there.
        dir.mkdirs();

        // The path is stored in the cache first and then read back for TO_PATH, so the cache and
        // the downloader use the same path.
        String path = currentCache.createPath(uri);
        currentCache.setPath(uri, path);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI", uri);
        i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.TO_PATH", currentCache.getPath(uri));
        i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.AUTOPLAY", autoplay);
        // The downloader echoes this name in its broadcasts, and FileDownloaderReceiver compares
        // it with currentName to decide isCurrent.
        i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.AUDIO_CACHE_FILENAME", currentName);
        i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader is always told not to overwrite; the overwrite argument only decides
        // whether the cached-file check above runs.
        i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.OVERWRITE", false);

        // FILTERING MIME TYPE
        ArrayList<String> unacceptables = new ArrayList<>();
        // HTML responses are listed as unacceptable, so an error page is not stored as audio.
        unacceptables.add("text/html");
        i.putStringArrayListExtra("com.tordator.btsmusicoffline.fullbass.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

        startService(i);

        // Marked pending right after starting the downloader, so a duplicate request returns
        // early; the DOWNLOADING broadcast adds the same key again, which leaves one entry.
        addPendingKey(uri);

        return true;

    }

    /**
     * Plain download: the cached check runs and there is no autoplay.
     */
    public final boolean download(String uri) {

        return startDownload(uri, false, false, null);

    }

    /**
     * Deletes the cached file for a key and marks the item unsaved and READY. Returns false
     * without a cache, without a key, without a connection, or when the item is not cached;
     * otherwise returns true, even before the delete has finished.
     */
    public final boolean deleteCache(final String uri) {

        if (currentCache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (ConnectionChecker.isAvailable() && currentCache.isCached(uri)) {
            final String path = currentCache.getPath(uri);
            // kept for the callback, which can run after onDestroy has cleared currentCache
            final AudioCacheMap cache = currentCache;
            // An empty stored path leaves the item unchanged, yet the method still returns true.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // update status only once the file was actually deleted
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // The callback runs when the background delete finishes; only then are
                            // the flags reset and DELETED broadcast.
                            if (result) {
                                cache.setSaved(uri, false);
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file that is already gone only gets its flags reset; no DELETED broadcast
                    // is sent.
                    currentCache.setSaved(uri, false);
                    currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
        } else {
            return false;
        }

        return true;

    }

    /**
     * Sends a CANCEL request to FileDownloader only for items that are QUEUED or DOWNLOADING; the
     * outcome comes back as a CANCELLED broadcast, which updates the status and releases the
     * foreground hold.
     */
    public final void cancelDownload (String uri) {

        if (currentCache == null || uri == null || uri.length() <= 0) {
            return;
        }

        CacheItem.CacheStatus status = currentCache.getStatus(uri);

        // IF ITEM STATUS IS QUEUED OR DOWNLOADING THEN CANCEL DOWNLOAD
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent i = new Intent("com.tordator.btsmusicoffline.fullbass.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.FROM_URI", uri);
            i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.TIMESTAMP", System.currentTimeMillis());
            i.putExtra("com.tordator.btsmusicoffline.fullbass.extra.AUDIO_CACHE_FILENAME", currentName);
            startService(i);
        }

    }

}
