package com.tordator.btsmusicoffline.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache stored in the app's file FILENAME, registers it with AudioCacheService under that
 * name and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_PREFIX = "com.tordator.btsmusicoffline.fullbass.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        String result;
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.tordator.btsmusicoffline.fullbass.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcast.putExtra(EXTRA_PREFIX + "MERGE_AND_DELETE",
                intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
