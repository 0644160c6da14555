/*
 * Robolectric tests of AudioCacheService against a local HTTP server serving files from a
 * temporary folder. setUp writes three files, starts the server on a free port and records the
 * cache broadcasts in received. The tests drive the service, call host.run or host.runUntil, and
 * then check cache entries, files on disk and the broadcasts in the order they were sent. Some
 * tests clear a name with the static registerCache(name, null) so that a new service must load the
 * cache from its stored file.
 */
package com.tordator.btsmusicoffline.fullbass;

import static com.tordator.btsmusicoffline.fullbass.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.tordator.btsmusicoffline.fullbass.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();
    private AudioCacheService service;
    private HttpServer server;
    private String base;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        // a.wav's 100000 bytes are checked by size after the download; page.html is there to be
        // refused for its type.
        Files.write(folder.newFile("a.wav").toPath(), new byte[100000]);
        Files.write(folder.newFile("b.wav").toPath(), new byte[] {1, 2, 3});
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, read back for base.
        server = Host.serve(folder.getRoot().toPath(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = host.service(AudioCacheService.class);
        received = host.listen(BROADCAST_DOWNLOADED, BROADCAST_DOWNLOADING, BROADCAST_DELETED, BROADCAST_LOADED,
                BROADCAST_SAVED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR, BROADCAST_STATUS_CHANGE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Values of one extra from each received broadcast of one action, in send order; null where an
     * intent lacks the extra.
     */
    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    private Intent downloadIntent(String uri) {
        // The same DOWNLOAD action and FROM_URI extra that TrackFetcher sends.
        return new Intent("com.tordator.btsmusicoffline.fullbass.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private void downloadInto(String cacheName, String uri) {
        // The cache is put in use before the download, so the downloaded entry is recorded in it.
        service.useCache(cacheName);
        host.run();
        service.download(uri);
        host.run();
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndReportsItOnceCached() throws Exception {
        String uri = base + "a.wav";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent is expected to be sent once the file is cached, checked below as the
        // app's first broadcast.
        assertTrue(service.startDownload(uri, false, true, autoplay));
        host.run();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(service.isCached(uri));
        File file = new File(service.getPath(uri));
        assertEquals(new File(service.getCacheDirectory(), "a.wav"), file);
        assertEquals(100000, file.length());
        assertEquals(List.of(file.getPath()), broadcasts(BROADCAST_DOWNLOADED, "TO_PATH"));
        // Exactly these three statuses, in this order, for one download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcasts(BROADCAST_STATUS_CHANGE, "STATUS"));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // the same uri again, through the service's action: the file is not fetched twice
        service.onStartCommand(downloadIntent(uri), 0, 2);
        host.run();
        // A second request for a cached uri gets ALREADY_IN_CACHE with the same path, starts no
        // further service and leaves status READY.
        assertEquals(List.of(file.getPath()), broadcasts(BROADCAST_ALREADY_IN_CACHE, "TO_PATH"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadRefusesAnHtmlPageAndAnHttpError() {
        // page.html is refused for its text/html type and missing.wav for the server's error
        // status; neither may leave a file in the cache directory.
        for (String name : new String[] {"page.html", "missing.wav"}) {
            String uri = base + name;
            service.download(uri);
            host.run();
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getCacheDirectory(), name).exists());
        }
        assertEquals(2, broadcasts(BROADCAST_ERROR, "FILE").size());
        // The first error's FILE value is expected to name the refused type.
        assertTrue(broadcasts(BROADCAST_ERROR, "FILE").get(0).contains("text/html"));
    }

    @Test
    public void cancelStopsTheQueuedDownload() {
        String uri = base + "a.wav";
        service.download(uri);
        // Takes the queued service intent so the cancel is handled before the download is
        // delivered.
        Intent download = shadowOf(host.app).getNextStartedService();
        service.cancelDownload(uri);
        host.run();
        // Delivered after the cancel, the download must end CANCELLED, with no file and no
        // DOWNLOADED broadcast.
        host.deliver(download);
        host.run();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCacheDirectory(), "a.wav").exists());
        assertTrue(broadcasts(BROADCAST_DOWNLOADED, "TO_PATH").isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() throws Exception {
        String uri = base + "b.wav";
        service.download(uri);
        host.run();
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        // Delete goes through the service's action; after DELETED the entry stays known with
        // status READY but is no longer cached.
        service.onStartCommand(new Intent("com.tordator.btsmusicoffline.fullbass.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        host.runUntil(() -> !broadcasts(BROADCAST_DELETED, "TO_PATH").isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void aCacheInUseIsSavedAndANewServiceLoadsIt() {
        String uri = base + "b.wav";
        downloadInto("persisted", uri);
        // A named cache in use is saved to an app file of that name after the download.
        assertEquals(List.of("persisted"), broadcasts(BROADCAST_SAVED, "FILENAME"));
        assertTrue(host.app.getFileStreamPath("persisted").exists());

        // a new process: nothing is registered any more
        AudioCacheService.registerCache("persisted", null);
        // With the registration cleared only the saved file remains, so the restarted service sees
        // the uri only after useCache loads it.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(restarted.isCached(uri));
        restarted.useCache("persisted");
        host.run();
        assertTrue(broadcasts(BROADCAST_LOADED, "FILENAME").contains("persisted"));
        assertTrue(restarted.isCached(uri));
        assertEquals(service.getPath(uri), restarted.getPath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, restarted.getCacheItem(uri).status);
    }

    @Test
    public void requestMergeFoldsAStoredCacheInAndDeletesItsFile() throws Exception {
        String uri = base + "b.wav";
        downloadInto("old", uri);
        AudioCacheService.registerCache("old", null);

        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.useCache("new");
        host.run();
        other.requestMerge("old");
        // Waits until the old cache's file is gone; its entries must then be in "new", and "old"
        // no longer registered.
        host.runUntil(() -> !host.app.getFileStreamPath("old").exists());
        assertTrue(other.isCached(uri));
        assertTrue(AudioCacheService.findCache("new").isCached(uri));
        assertNull(AudioCacheService.findCache("old"));

        // a name with no stored file is remembered and not asked for again
        other.requestMerge("missing");
        host.run();
        // A second request for a name with no stored file must start no service.
        other.requestMerge("missing");
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(other.contains("missing"));
    }

    @Test
    public void aDownloadForAnotherCacheIsMarkedInThatCachesStoredFile() throws Exception {
        String uri = base + "b.wav";
        service.useCache("first");
        host.run();
        service.download(uri);
        Intent download = shadowOf(host.app).getNextStartedService();
        // Switching caches before the queued download is delivered: the result must go into
        // "first"'s stored file, not the cache now in use.
        service.useCache("second");
        host.run();
        host.deliver(download);
        host.run();

        assertFalse(service.contains(uri));
        assertEquals(1, broadcasts(BROADCAST_DOWNLOADED, "FROM_URI").size());
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath("first"))) {
            AudioCacheMap stored = AudioCacheMap.read(in);
            assertTrue(stored.isCached(uri));
            // The stored path is the cache directory plus the url's file name.
            assertEquals(new File(service.getCacheDirectory(), "b.wav").getPath(), stored.getPath(uri));
        }
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedFileIsDeletedAndReported() throws Exception {
        File kept = folder.newFile("kept");
        File evicted = folder.newFile("evicted");
        // A non-empty directory, which File.delete can't remove, so its eviction must be reported
        // as an error.
        File undeletable = folder.newFolder("undeletable");
        new File(undeletable, "x").createNewFile();
        String[] keys = {"kept", "evicted", "undeletable"};
        File[] files = {kept, evicted, undeletable};
        service.useCache("evict");
        host.run();
        // Drops the broadcasts from loading the cache so that only eviction reports are checked.
        received.clear();
        for (int i = 0; i < 3; i++) {
            AudioCacheService.findCache("evict").setPath(keys[i], files[i].getPath());
            service.setSaved(keys[i], true);
        }
        // Reading kept makes it the most recently used, leaving the order evicted, undeletable,
        // kept.
        service.getCacheItem("kept");
        // Adds N - 1 entries, k3 to k(N+1) with N = defaultCacheSize(), so the cache holds N + 2
        // and its two least recently used, evicted and undeletable, must go.
        for (int i = 3; i < AudioCacheService.defaultCacheSize() + 2; i++) {
            service.setStatus("k" + i, CacheItem.CacheStatus.READY);
        }
        host.runUntil(() -> !broadcasts(BROADCAST_DELETED, "FROM_URI").isEmpty()
                && !broadcasts(BROADCAST_ERROR, "FILE").isEmpty());

        assertEquals(List.of("evicted"), broadcasts(BROADCAST_DELETED, "FROM_URI"));
        assertFalse(evicted.exists());
        assertTrue(kept.exists());
        assertFalse(service.contains("evicted"));
        assertEquals(List.of("undeletable"), broadcasts(BROADCAST_ERROR, "FILE"));
        assertEquals(List.of("Unable to delete " + undeletable.getPath()), broadcasts(BROADCAST_ERROR, "ERROR_MESSAGE"));
    }

}
