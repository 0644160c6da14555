package com.tordator.btsmusicoffline.fullbass;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays a track's local file (PLAY with its PATH) or stops (STOP). Keeps the playlist
 * PlaylistManager last told it of.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.tordator.btsmusicoffline.fullbass.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.tordator.btsmusicoffline.fullbass.AudioService.action.STOP";
    static final String EXTRA_PATH = "com.tordator.btsmusicoffline.fullbass.AudioService.extra.PATH";

    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static void play(Context context, String path) {
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path));
    }

    static void stop(Context context) {
        context.startService(new Intent(ACTION_STOP, null, context, AudioService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) || ACTION_STOP.equals(action)) {
            release();
        }
        if (ACTION_PLAY.equals(action)) {
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                release();
            }
        }
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
