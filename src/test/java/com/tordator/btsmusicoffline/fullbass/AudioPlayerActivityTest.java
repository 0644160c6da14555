/*
 * Robolectric tests of AudioPlayerActivity with a local HTTP server serving two three-byte track
 * files. Most tests save a playlist file before launch, which the activity shows in place of the
 * resource playlist, then tap a grid cell. They check the dialogs, views, fields and services that
 * follow. Robolectric's media shadows are given tags, media info or an exception for the path a
 * fetched file gets. PlaylistManager's current playlist is static, so setUp clears it.
 */
package com.tordator.btsmusicoffline.fullbass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Files.write(folder.newFile("one.wav").toPath(), new byte[] {1, 2, 3});
        Files.write(folder.newFile("two.wav").toPath(), new byte[] {4, 5, 6});
        server = Host.serve(folder.getRoot().toPath(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host.bindable(AudioCacheService.class);
        // Keeps one test's playlist from being seen by the next.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ActivityController<AudioPlayerActivity> launch() {
        // setup() takes the activity through create, start and resume before host.run.
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        host.run();
        return controller;
    }

    private static List<String> titlesShown(AudioPlayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.playlist_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid cell is a TextView holding a track title.
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * A playlist saved before (a later start) with the given tracks of the test's server; the
     * activity is launched and the track at index tapped.
     */
    private AudioPlayerActivity launchAndTap(int index, String... names) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("saved", "Saved");
        // Set before addTracks, which copies it into each track; tests expect mAlbumArtUri to
        // equal it.
        builder.artworkUri = host.app.getString(R.string.playlist_artwork);
        String[] uris = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = base + names[i];
        }
        // Names serve as titles, descriptions and types; the file goes under the activity's
        // PLAYLIST_FILE_NAME before launch.
        new Playlist.PlaylistLoader(builder.addTracks(uris, names, names, names).build())
                .save(host.app, AudioPlayerActivity.PLAYLIST_FILE_NAME);
        AudioPlayerActivity activity = launch().get();
        RecyclerView grid = activity.findViewById(R.id.playlist_grid);
        grid.getChildAt(index).performClick();
        host.run();
        return activity;
    }

    private static String path(String name) {
        // Uses a placeholder host; it matches the fetched file's path as long as the cache names
        // files by their last segment, as the cache directory plus a.wav check in the cache tests
        // shows.
        return AudioCacheMap.EMPTY_CACHE.createPath("http://host/" + name);
    }

    @Test
    public void startShowsThePlaylistOfTheResourcesAndKeepsItAndTheCache() {
        AudioPlayerActivity activity = launch().get();

        String[] titles = activity.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(List.of(titles), titlesShown(activity));
        assertTrue(activity.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE_NAME).exists());
        assertEquals(activity.getString(R.string.playlist_id), PlaylistManager.getCurrentPlaylist().id);
        // The cache is registered under the activity's cache file name.
        assertNotNull(AudioCacheService.findCache(AudioPlayerActivity.CACHE_FILE_NAME));
        RecyclerView grid = activity.findViewById(R.id.playlist_grid);
        // Two columns on the default, not large, screen.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingATrackFetchesItAndShowsItsTags() throws Exception {
        // Tags for two.wav only; no album tag is set, so the dialog's Album line is empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path("two.wav")), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path("two.wav")), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path("two.wav")), MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        AudioPlayerActivity activity = launchAndTap(1, "one.wav", "two.wav");

        assertEquals(List.of("one.wav", "two.wav"), titlesShown(activity));
        assertTrue(AudioCacheService.findCache(AudioPlayerActivity.CACHE_FILE_NAME).isCached(base + "two.wav"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title: Song\nArtist: Singer\nAlbum artist: Band\nAlbum: ", shadowOf(dialog).getMessage().toString());
        assertEquals("Singer", ((TextView) activity.findViewById(R.id.track_artist)).getText().toString());
        assertEquals(activity.getString(R.string.playlist_artwork), activity.mAlbumArtUri);
        assertTrue(activity.findViewById(R.id.play_button).isEnabled());
    }

    @Test
    public void playPlaysTheFetchedFileAndANewTrackStopsIt() throws Exception {
        // Registers a 1000 ms duration and no preparation delay for one.wav's cached path so the
        // shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path("one.wav")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayerActivity activity = launchAndTap(0, "one.wav", "two.wav");
        assertTrue(activity.findViewById(R.id.play_button).performClick());
        host.run();
        AudioService audioService = host.service(AudioService.class);
        MediaPlayer player = audioService.player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        ((RecyclerView) activity.findViewById(R.id.playlist_grid)).getChildAt(1).performClick();
        // Tapping another track must release the player, state END, and clear AudioService.player.
        host.run();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(audioService.player);
    }

    @Test
    public void aTrackThatCantBeFetchedGivesAToastAndNoInfo() throws Exception {
        // missing.wav gets an error status from the server, so no tags are read.
        AudioPlayerActivity activity = launchAndTap(0, "missing.wav");

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog stays the latest one and there is no dialog with id 3, while
        // mFileName still holds the last path segment.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("missing.wav", activity.mFileName);
        assertFalse(activity.mIsTrackLoaded);
    }

    @Test
    public void unreadableTagsGiveBlankInfo() throws Exception {
        // An exception for this path makes TrackInfo.read return null; the dialog then shows each
        // field blank while the track still counts as loaded.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path("one.wav")), new IllegalArgumentException());
        AudioPlayerActivity activity = launchAndTap(0, "one.wav");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Title: \nArtist: \nAlbum artist: \nAlbum: ", shadowOf(dialog).getMessage().toString());
        assertTrue(activity.mIsTrackLoaded);
        assertEquals("saved", activity.mPlaylistId);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aLargeScreenGetsMoreColumns() {
        // The qualifiers give a smallest width of 800dp, above the 600dp that
        // ScreenUtils.isLargeScreen checks for.
        AudioPlayerActivity activity = launch().get();
        RecyclerView grid = activity.findViewById(R.id.playlist_grid);
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        assertTrue(columns > 2);

        // attached again, the grid keeps its count rather than raising it once more
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid, then idling the main looper, checks that the count is
        // set once and not raised on each attach.
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void destroyCancelsALoadStillRunning() {
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        // The preferences file is named by the action prefix without its last character.
        String prefs = PlaylistManager.getActionPrefix().substring(0, PlaylistManager.getActionPrefix().length() - 1);
        // Records a load as in progress under STATUS.
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        // Drains the services started so far, so the next one read is the one destroy starts.
        while (shadowOf(host.app).getNextStartedService() != null) {
            // the load is left running
        }
        controller.destroy();
        // Destroying while STATUS is LOADING must start PlaylistManager with ACTION_CANCEL.
        assertEquals(PlaylistManager.ACTION_CANCEL, shadowOf(host.app).getNextStartedService().getAction());
    }

}
