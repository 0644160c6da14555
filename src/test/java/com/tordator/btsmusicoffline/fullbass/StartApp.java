package com.tordator.btsmusicoffline.fullbass;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

/**
 * Starts the app: launches AudioPlayerActivity under Robolectric (the host), with the tracks of
 * stubs/music served on 127.0.0.1:8000, prints the playlist it shows, taps the first track and
 * prints the track-info dialog. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = Host.serve(Paths.get("stubs/music"), 8000);
        try {
            Host host = new Host();
            host.bindable(AudioCacheService.class);
            AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
            host.run();
            RecyclerView grid = activity.findViewById(R.id.playlist_grid);
            System.out.println("Playlist:");
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }
            grid.getChildAt(0).performClick();
            host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println(shadowOf(dialog).getTitle() + ":\n" + shadowOf(dialog).getMessage());
        } finally {
            server.stop(0);
        }
    }

}
