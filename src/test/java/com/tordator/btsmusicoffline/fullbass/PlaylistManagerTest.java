/*
 * Checks PlaylistManager by handing its intents to Host and reading back what it broadcasts and
 * the static state it leaves behind. setUp takes the single manager instance that Host will also
 * deliver to, records the five manager broadcasts in arrival order, and clears the statically held
 * current playlist so every test starts without one. Each test builds intents, runs them through
 * handle, then asserts on the last one or two recorded broadcasts, the current playlist,
 * AudioService.playlist, the manager's status and files in app storage.
 */
package com.tordator.btsmusicoffline.fullbass;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * JUnit creates a new test object for each test method, so every test gets its own Host,
     * service map and broadcast manager.
     */
    private final Host host = new Host();
    private PlaylistManager manager;
    private List<Intent> received;

    @Before
    public void setUp() {
        // Host keeps one service per class, so this is the same object that deliver later uses,
        // and getStatus(manager) reads the state of the instance that handled the intents.
        manager = host.service(PlaylistManager.class);
        // last() and the index reads below take the newest element, so each assertion that uses
        // them expects at least one broadcast to have arrived first.
        received = host.listen(PlaylistManager.BROADCAST_ERROR, PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Fills every metadata field and two tracks so that the round trip can compare each field; the
     * four track arrays are parallel, with index i giving track i's uri, title, description and
     * type.
     */
    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("pid", "Title");
        builder.description = "about";
        builder.artworkUri = "content://art";
        builder.author = "someone";
        builder.category = "pop";
        builder.directory = "dir";
        return builder.addTracks(new String[] {"http://127.0.0.1/1.wav", "http://127.0.0.1/2.wav"},
                new String[] {"One", "Two"}, new String[] {"first", "second"}, new String[] {"audio/wav", "audio/mp3"})
                .build();
    }

    /**
     * Addressed explicitly to PlaylistManager so that Host.deliver can find the service class from
     * the component; the file name is also what getFileStreamPath checks later.
     */
    private Intent intent(String action, String fileName) {
        return new Intent(action, null, host.app, PlaylistManager.class).putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
    }

    private String last(String extra) {
        return received.get(received.size() - 1).getStringExtra(extra);
    }

    /**
     * deliver runs the intent at once, and run then drains posted tasks and any services started
     * meanwhile, so the broadcasts are recorded before the asserts read them.
     */
    private void handle(Intent intent) {
        host.deliver(intent);
        host.run();
    }

    /**
     * Asks for a rebuild from the app's resource arrays, with the result saved under the name
     * "expanded" afterwards.
     */
    private Intent expandIntent() {
        return intent(PlaylistManager.ACTION_EXPAND, "expanded")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void aSavedPlaylistLoadsBackWhole() {
        Playlist saved = playlist();
        PlaylistManager.setCurrentPlaylist(saved);
        handle(intent(PlaylistManager.ACTION_SAVE, "list"));
        assertEquals("list", last(PlaylistManager.EXTRA_FILENAME));
        // Cleared before loading so that the playlist read back has to come from the file rather
        // than from memory.
        PlaylistManager.setCurrentPlaylist(null);

        handle(PlaylistManager.createLoadIntent(host.app, "list"));

        Intent loaded = received.get(received.size() - 1);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("pid", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(manager));
        Playlist back = PlaylistManager.getCurrentPlaylist();
        // Loading also hands the playlist to AudioService, checked as the same object.
        assertSame(back, AudioService.playlist);
        assertEquals(Arrays.asList(saved.id, saved.title, saved.description, saved.artworkUri, saved.author,
                saved.category, saved.directory), Arrays.asList(back.id, back.title, back.description,
                back.artworkUri, back.author, back.category, back.directory));
        assertEquals(2, back.tracks.size());
        for (int i = 0; i < 2; i++) {
            AudioItem a = saved.tracks.get(i);
            AudioItem b = back.tracks.get(i);
            assertEquals(Arrays.asList(a.playlistId, a.uri, a.title, a.description, a.type, a.albumArtUri),
                    Arrays.asList(b.playlistId, b.uri, b.title, b.description, b.type, b.albumArtUri));
        }
    }

    @Test
    public void aPlaylistThatCantBeUsedIsNotLoadedWithTheReason() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        handle(intent(PlaylistManager.ACTION_SAVE, "list"));
        // The sleep makes the saved file older than the 1 ms maximum age given next, so the load
        // is refused as STALE.
        Thread.sleep(5);
        handle(intent(PlaylistManager.ACTION_LOAD, "list").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, received.get(received.size() - 1).getAction());
        assertEquals("STALE", last(PlaylistManager.EXTRA_STATUS));

        handle(PlaylistManager.createLoadIntent(host.app, "none"));
        assertEquals("NOT_FOUND", last(PlaylistManager.EXTRA_STATUS));

        // A negative timeout forces the loader's timeout path; the static is restored in finally
        // because it would otherwise carry into later tests.
        Playlist.PlaylistLoader.TIMEOUT_MILLIS = -1;
        try {
            handle(PlaylistManager.createLoadIntent(host.app, "list"));
        } finally {
            Playlist.PlaylistLoader.TIMEOUT_MILLIS = 10000L;
        }
        assertEquals("ERROR_LOADING", last(PlaylistManager.EXTRA_STATUS));

        // Writes a file that exists but doesn't parse, which must also end as ERROR_LOADING.
        try (FileOutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(PlaylistManager.createLoadIntent(host.app, "broken"));
        assertEquals("ERROR_LOADING", last(PlaylistManager.EXTRA_STATUS));

        // Unlike the refusals above, which come as PLAYLIST_NOT_LOADED, this case is expected as
        // BROADCAST_ERROR.
        handle(PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals(PlaylistManager.BROADCAST_ERROR, received.get(received.size() - 1).getAction());
        assertEquals("ERROR_LOADING", last(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistFromTheArraysKeepingItsMetadataAndSavesIt() {
        Playlist meta = playlist();
        PlaylistManager.setCurrentPlaylist(meta);
        handle(expandIntent());

        // Expanding with the save flag sends EXPANDED and then SAVED, so they are the
        // second-to-last and last entries.
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, received.get(received.size() - 2).getAction());
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, received.get(received.size() - 1).getAction());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(manager));
        assertTrue(host.app.getFileStreamPath("expanded").exists());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The directory field is left out of this comparison.
        assertEquals(Arrays.asList("pid", "Title", "about", "content://art", "someone", "pop"), Arrays.asList(
                expanded.id, expanded.title, expanded.description, expanded.artworkUri, expanded.author, expanded.category));
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        // One track per title: with 3 titles, tracks.get(2) must carry files[2] and titles[2],
        // plus the playlist id and its artworkUri as album art.
        assertEquals(titles.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(titles.length - 1);
        assertEquals(Arrays.asList("pid", files[titles.length - 1], titles[titles.length - 1], "content://art"),
                Arrays.asList(last.playlistId, last.uri, last.title, last.albumArtUri));
    }

    @Test
    public void withNoCurrentPlaylistExpandAndSaveFail() {
        // setUp left no current playlist, so expand and then save both fail, and no file is
        // written.
        handle(expandIntent());
        assertEquals("ERROR_EXPANDING", last(PlaylistManager.EXTRA_STATUS));
        handle(intent(PlaylistManager.ACTION_SAVE, "list"));
        assertEquals("ERROR_SAVING", last(PlaylistManager.EXTRA_STATUS));
        assertFalse(host.app.getFileStreamPath("list").exists());
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.getStatus(manager));
    }

    @Test
    public void cancelStopsTheLoadAndExpansionThatFollow() {
        PlaylistManager.setCurrentPlaylist(playlist());
        handle(intent(PlaylistManager.ACTION_SAVE, "list"));
        // Host routes CANCEL through onStartCommand instead of onHandleIntent; the cancel is then
        // expected to stop the next load and expansion, and to leave the manager neither loading
        // nor expanding.
        handle(new Intent(PlaylistManager.ACTION_CANCEL, null, host.app, PlaylistManager.class));

        handle(PlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals(PlaylistManager.BROADCAST_ERROR, received.get(received.size() - 1).getAction());
        assertEquals("CANCELLED_LOADING", last(PlaylistManager.EXTRA_STATUS));
        handle(expandIntent());
        assertEquals("CANCELLED_EXPANDING", last(PlaylistManager.EXTRA_STATUS));
        assertFalse(host.app.getFileStreamPath("expanded").exists());
        assertFalse(PlaylistManager.isLoadingOrExpanding(manager));
    }

}
