package com.tordator.btsmusicoffline.fullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded and saved at PATH in the cache stored under
 * AUDIO_CACHE_FILENAME (the registered one where there is one) and writes that cache back, then
 * broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.tordator.btsmusicoffline.fullbass.extra.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.tordator.btsmusicoffline.fullbass.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            File file = getFileStreamPath(filename);
            if (cache == null && file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    cache = AudioCacheMap.read(in);
                }
            } else if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cache.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cache.setSaved(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.tordator.btsmusicoffline.fullbass.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
