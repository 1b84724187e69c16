/*
 * Robolectric tests of the audio cache service against a local HTTP server run by TestHost, which
 * also records the service's broadcasts. Each test sets a current cache file, starts downloads,
 * waits with host.until for an item state or a broadcast, then checks the file on disk, the item
 * state and the broadcasts. They cover a first download and a later cache hit, failed and
 * cancelled downloads, deleting a file, saving and reloading the cache on a file switch, merging
 * an old cache file once, and recording a download in the file that was current when it began.
 */
package com.ixnetix.sara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every broadcast action the tests listen for; setUp and received() build full
     * actions from it.
     */
    private static final String BROADCAST = "com.example.sara.AudioCache.broadcast.";

    private final TestHost host = new TestHost();
    private AudioCacheService service;
    private List<Intent> broadcasts;
    private String base;

    @Before
    public void setUp() throws IOException {
        // base is the server's root url; each test url appends a path to it.
        base = host.serve(0);
        // Collects each broadcast of these six actions, in order, for received() to search.
        broadcasts = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        service = newService();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Builds and creates a service under Robolectric; setUp and the restart in the save test both
     * use it.
     */
    private AudioCacheService newService() {
        return host.put(Robolectric.buildService(AudioCacheService.class).create()).get();
    }

    /**
     * Returns the first recorded broadcast with this action whose from-uri or file extra equals
     * url; a null url matches any broadcast of that action, and no match gives null.
     */
    private Intent received(String name, String url) {
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction()) && (url == null
                    || url.equals(intent.getStringExtra("com.example.sara.extra.FROM_URI"))
                    || url.equals(intent.getStringExtra("com.example.sara.extra.FILE")))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Fails at once if the service refuses the download, otherwise blocks until the item reaches
     * DOWNLOADED.
     */
    private void download(String url) {
        assertTrue(service.downloadFile(url));
        host.until(() -> service.getItem(url).state == CacheItem.State.DOWNLOADED);
    }

    @Test
    public void downloadsOnceThenAnswersFromTheCache() throws IOException {
        service.setCurrentFile("cache");
        String url = base + "noon.wav";
        ShadowService shadow = shadowOf(service);
        // Handed to startDownload as its last argument; once the download ends the test expects it
        // sent, as the app's first broadcast intent.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        // With true as the third argument a foreground notification is shown while the download
        // runs, and it is stopped once the file is saved.
        assertTrue(service.startDownload(url, false, true, autoplay));
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());
        host.until(() -> received("DOWNLOADED", url) != null);

        // The cached file must match the served stub byte for byte and lie inside the cache
        // directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/noon.wav").toPath()),
                Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(service.getFilePath(url).startsWith(service.getCacheDirectory()));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.isCached(url));
        assertTrue(shadow.isForegroundStopped());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for the same url answers ALREADY_IN_CACHE, and the server still counts
        // only one request.
        assertTrue(service.downloadFile(url));
        host.until(() -> received("ALREADY_IN_CACHE", url) != null);
        assertEquals(1, host.requests.get());
        assertTrue(shadow.isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network a new url is refused at once, with no download queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(base + "morning.wav"));
    }

    @Test
    public void aFailedDownloadNamesItsUrlAndLeavesNoFile() {
        service.setCurrentFile("cache");
        // Both urls are expected to fail; each must end in ERROR, carry a message, and leave no
        // file at its path.
        for (String url : new String[]{base + "gone.wav", base + "page.html"}) {
            assertTrue(service.downloadFile(url));
            host.until(() -> received("ERROR", url) != null);
            assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
            assertNotNull(received("ERROR", url).getStringExtra("com.example.sara.extra.ERROR_MESSAGE"));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        // The 404 message is the app's http_error string filled with the status code and reason.
        assertEquals(host.app.getString(R.string.http_error, 404, "Not Found"),
                received("ERROR", base + "gone.wav").getStringExtra("com.example.sara.extra.ERROR_MESSAGE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningAndAQueuedDownload() {
        service.setCurrentFile("cache");
        String running = base + "slow/morning.wav";
        String queued = base + "evening.wav";
        assertTrue(service.downloadFile(running));
        assertTrue(service.downloadFile(queued));
        // Both are cancelled only once the first is DOWNLOADING; each must end CANCELLED, and the
        // running one must leave no file behind.
        host.until(() -> service.getItem(running).state == CacheItem.State.DOWNLOADING);

        service.cancelDownload(running);
        service.cancelDownload(queued);
        host.until(() -> service.getItem(running).state == CacheItem.State.CANCELLED
                && service.getItem(queued).state == CacheItem.State.CANCELLED);
        assertFalse(new File(service.getFilePath(running)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() {
        service.setCurrentFile("cache");
        String url = base + "morning.wav";
        download(url);
        File file = new File(service.getFilePath(url));

        // onStartCommand is called directly with a DELETE action and the url; afterwards the file
        // is gone and the item is back to READY and not cached.
        service.onStartCommand(new Intent("com.example.sara.AudioCache.action.DELETE")
                .putExtra("com.example.sara.extra.FROM_URI", url), 0, 1);
        host.until(() -> received("DELETED", url) != null);
        assertFalse(file.exists());
        assertEquals(CacheItem.State.READY, service.getItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void savesTheCacheOnASwitchAndLoadsItBack() {
        service.setCurrentFile("a");
        String url = base + "noon.wav";
        download(url);
        // Switching to b saves a's map to a file named a in the app's files, and b starts without
        // the url.
        service.setCurrentFile("b");
        host.until(() -> received("SAVED", null) != null);
        assertTrue(host.app.getFileStreamPath("a").exists());
        assertFalse(service.isCached(url));

        // A new process: no map registered, so the file is read
        AudioCacheService.registerCache("a", null);
        // With no map registered for a, the restarted service must read a back from its file.
        AudioCacheService restarted = newService();
        String early = base + "morning.wav"; // downloaded before any file is set: kept by the merge
        assertTrue(restarted.downloadFile(early));
        host.until(() -> restarted.isCached(early));
        // Setting a after the early download still leaves both the loaded url and the early one
        // cached.
        restarted.setCurrentFile("a");
        host.until(() -> restarted.isCached(url));
        assertTrue(restarted.isCached(early));

        broadcasts.clear();
        // With ONLY_IF_CHANGED the first save is expected to write and broadcast SAVED; the
        // second, with nothing changed since, must start no service.
        restarted.onStartCommand(new Intent("com.example.sara.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.sara.extra.ONLY_IF_CHANGED", true), 0, 1);
        host.until(() -> received("SAVED", null) != null);
        restarted.onStartCommand(new Intent("com.example.sara.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.sara.extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // LOAD_CACHE rereads the current file and broadcasts LOADED; the saved url is still cached
        // afterwards.
        restarted.onStartCommand(new Intent("com.example.sara.AudioCache.action.LOAD_CACHE"), 0, 3);
        host.until(() -> received("LOADED", null) != null);
        assertTrue(restarted.isCached(url));
    }

    @Test
    public void mergesAnOldCacheFileOnce() throws IOException {
        String url = base + "evening.wav";
        // Capacity 10 and no eviction listener; the map is saved to a file named old in the app's
        // files.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath(url, "/old/evening");
        old.setSaved(url, true);
        old.save(host.app.getFileStreamPath("old"));
        service.setCurrentFile("current");
        // Waits until no started-service intent is pending, so the later check sees only what the
        // second loadAndMerge starts.
        host.until(() -> shadowOf(host.app).peekNextStartedService() == null);

        // The merge takes old's item with its stored path, and the old file is deleted once
        // merged.
        service.loadAndMerge("old");
        host.until(() -> service.isCached(url) && !host.app.getFileStreamPath("old").exists());
        assertEquals("/old/evening", service.getFilePath(url));

        // A second merge of the same name, with its file gone, must start no service.
        service.loadAndMerge("old");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasFor() {
        service.setCurrentFile("a");
        String url = base + "morning.wav";
        // The download starts while a is current; switching to b before it ends must keep it out
        // of b.
        assertTrue(service.downloadFile(url));
        service.setCurrentFile("b");

        host.until(() -> received("DOWNLOADED", url) != null);
        assertFalse(service.isCached(url));
        // Polls a's saved file until it shows the url cached; a read failure counts as not yet.
        host.until(() -> {
            try {
                return AudioCacheMap.load(host.app.getFileStreamPath("a")).isCached(url);
            } catch (IOException e) {
                return false;
            }
        });
    }
}
