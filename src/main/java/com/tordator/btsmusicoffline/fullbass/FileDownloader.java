/*
 * Runs HTTP downloads requested by intent on IntentService's single worker thread, so requests are
 * handled one after another, and reports each step through LocalBroadcastManager. onStartCommand
 * records cancels on the main thread as they arrive, before the request is queued. The download
 * loop reads that shared map after each chunk, which is how a cancel reaches a download that is
 * already running. Every broadcast carries a copy of the request's extras, so receivers match it
 * to their request by FROM_URI or TO_PATH.
 */
package com.tordator.btsmusicoffline.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one download at a time, and reports each step as a
 * local broadcast that carries the request's extras (AUDIO_CACHE_FILENAME, AUTOPLAY, ...) back.
 * CANCEL is acted on in onStartCommand, so it reaches a download that is running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.tordator.btsmusicoffline.fullbass.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.tordator.btsmusicoffline.fullbass.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.tordator.btsmusicoffline.fullbass.extra.";

    /**
     * Per uri, the time of its last cancel: downloads requested up to then are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP stores Long.MAX_VALUE, which cancels every request
                // for this uri whatever its timestamp; the cancel intent itself is still queued
                // and is skipped in onHandleIntent.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", Long.MAX_VALUE));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent, String uri) {
        Long cancelTime = cancelTimes.get(uri);
        // With a cancel at 7, a request stamped 5 is cancelled and one stamped 9 runs; a request
        // without TIMESTAMP counts as 0, so any cancel of its uri stops it.
        return cancelTime != null && intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        if (uri == null || path == null) {
            return;
        }
        // Checked before connecting, so a request cancelled while it waited in the queue is
        // reported with no network use.
        if (isCancelled(intent, uri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299 is an error, e.g. "HTTP 404 Not Found"; the file at
            // TO_PATH is left untouched here.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing header gives "".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            // -1 when the server sends no length, so receivers can see a TOTAL_BYTES of -1.
            long total = connection.getContentLengthLong();
            long done = 0;
            boolean cancelled = false;
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Both streams are closed before the cancel check below, so the delete acts on a
            // closed file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // read returns -1 at end of stream; cancel is checked after each chunk, so at most
                // one more 64 KiB chunk is written after a cancel.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    // One PROGRESS per chunk; for 100000 bytes, reads that fill the buffer report
                    // 65536 and then 100000.
                    send(progress, intent);
                    cancelled = isCancelled(intent, uri);
                }
            }
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // This runs for a failure before the file was opened too, deleting whatever is at
            // TO_PATH.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(error, request);
    }

    private void broadcast(String name, Intent request) {
        send(new Intent(BROADCAST_PREFIX + name), request);
    }

    private void send(Intent broadcast, Intent request) {
        // Receivers' filters must list CATEGORY_DEFAULT, as TrackFetcher's does, to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so FROM_URI, TO_PATH and caller-added keys come with
        // each status.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
