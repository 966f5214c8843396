/*
 * Exercises the audio cache service end to end under Robolectric, against a local HTTP server that
 * serves a fixed audio body, an HTML page, a 404 and a slow stream. StartService.Host delivers
 * each service start, runs the background work and records the local broadcasts. Each test drives
 * the service by intents built with command or by direct calls on the bound instance. It then
 * settles, so that downloads, loads and saves have finished before it checks broadcast names, item
 * statuses and files on disk. setUp starts the server and binds a fresh service before every test,
 * and tearDown stops the server.
 */
package com.alvaza.anakbandoffline.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.alvaza.anakbandoffline.donate.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.alvaza.anakbandoffline.donate.AudioCache.action.";
    private static final String EXTRA = "com.alvaza.anakbandoffline.donate.extra.";

    /**
     * Filled in setUp from a Random seeded with 1, so every run serves the same bytes and the
     * download test can compare the cached file byte for byte.
     */
    private final byte[] audio = new byte[50000];
    /**
     * Counted down after the first 1 KiB chunk of /slow.mp3 is flushed, so the cancel test stops
     * the download only once bytes are flowing.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private HttpServer server;
    private StartService.Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(audio);
        // Port 0 lets the system pick a free port, which url() reads back from getAddress for each
        // request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, 200, "audio/mpeg", audio));
        // A 200 reply whose content type is HTML, which the service must refuse; the test expects
        // "text/html" in the error message.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html", "<html/>".getBytes()));
        // A 404 that still claims to be audio, so only the status code can cause the error.
        server.createContext("/gone.mp3", exchange -> answer(exchange, 404, "audio/mpeg", new byte[1]));
        // Declares a length of 1000 × 1024 bytes, then sends 1000 chunks with a 20 ms sleep after
        // each, so the download runs for about 20 seconds and is still going when it is stopped;
        // write errors after the client disconnects are swallowed.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 1000 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; ++i) {
                    out.write(new byte[1024]);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // Without an executor the server handles exchanges on its single dispatch thread, so the
        // slow handler would hold up every other path.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new StartService.Host(false);
        // Every test starts with a live, bound instance; the savesAndLoadsCacheFiles test replaces
        // it with a new one.
        service = startService();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for an exchange still in
        // progress, such as the slow stream.
        server.stop(0);
    }

    /**
     * Sends the exact body length with the status, then closes the stream in try-with-resources,
     * which ends the exchange.
     */
    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the service and binds to it, as a client in the app does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService startService() {
        // host.start delivers the START intent and settles, so the instance is created and listed
        // in host.live before get reads it.
        host.start(new Intent(ACTION + "START").setClass(host.app, AudioCacheService.class));
        AudioCacheService started = host.get(AudioCacheService.class);
        return ((LocalBinder<AudioCacheService>) started.onBind(new Intent())).getService();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action, String extra, String value) {
        return new Intent(ACTION + action).setClass(host.app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    /** The names of the broadcasts received so far, such as "DOWNLOADED". */
    private List<String> received() {
        // Keeps only AudioCache broadcasts and strips them to their last segment, so
        // "….broadcast.DOWNLOADED" becomes "DOWNLOADED"; playlist broadcasts never appear here.
        List<String> names = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().startsWith("com.alvaza.anakbandoffline.donate.AudioCache.broadcast."))
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * Returns the latest broadcast of that name, or null if none was received.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : host.broadcasts)
            if (intent.getAction().endsWith(".broadcast." + name)) found = intent;
        return found;
    }

    /** Asks for the "play" broadcast once the download is there. */
    private Intent autoplay(Intent download) {
        // The PendingIntent sends an ordinary broadcast with the action "play", which played()
        // looks for.
        return download.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
    }

    private boolean played() {
        // Reads the app's global broadcasts through the shadow, because the "play" intent never
        // passes through LocalBroadcastManager, whose broadcasts are the only ones host.broadcasts
        // records.
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> "play".equals(intent.getAction()));
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThere() throws IOException {
        host.start(autoplay(command("DOWNLOAD", "FROM_URI", url("/song.mp3"))));
        assertTrue(played());

        // The exact order counts, and the list covers everything since setUp, including any
        // broadcasts from starting the service.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), received());
        String path = service.getCachePath(url("/song.mp3"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url("/song.mp3")));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(url("/song.mp3")).status);
        // After a finished download, the service must have left the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for the same URL only broadcasts ALREADY_IN_CACHE, and the item is then
        // reported as READY, not DOWNLOADED.
        host.start(command("DOWNLOAD", "FROM_URI", url("/song.mp3")));
        assertEquals("ALREADY_IN_CACHE", received().get(received().size() - 1));
        assertEquals(CacheStatus.READY, service.getCacheItem(url("/song.mp3")).status);
        assertTrue("a request for a cached file leaves no foreground state", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsAnErrorAndLeavesNoFile() {
        // A direct call rather than host.start, so settle is needed before the outcome can be seen
        // in broadcasts and files.
        assertTrue(service.downloadFile(url("/page.mp3")));
        host.settle();
        Intent error = last("ERROR");
        assertEquals(url("/page.mp3"), error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(url("/page.mp3")).status);
        assertFalse(new File(service.getCachePath(url("/page.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        host.start(command("DOWNLOAD", "FROM_URI", url("/gone.mp3")));
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(url("/gone.mp3")).status);
    }

    @Test
    public void aStoppedDownloadIsCancelled() throws InterruptedException {
        assertTrue(service.downloadFile(url("/slow.mp3")));
        // Only delivers the pending starts; settle would wait out the whole 20-second slow body.
        host.deliverStarted();
        assertTrue(slowStarted.await(20, TimeUnit.SECONDS));
        // Stopping the FileDownloader service while bytes are still arriving must mark the item
        // CANCELLED and leave no partial file.
        host.app.stopService(new Intent(host.app, FileDownloader.class));
        host.settle();

        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(url("/slow.mp3")).status);
        assertFalse(new File(service.getCachePath(url("/slow.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInIt() throws IOException {
        // Two maps, each holding up to 10 items and having no listener, are put in the static
        // registry, so selecting them needs no file on disk.
        AudioCacheService.registerCacheMap("old.cache", new AudioCacheMap(10, null));
        AudioCacheService.registerCacheMap("new.cache", new AudioCacheMap(10, null));
        service.selectCacheFile("old.cache", false);
        assertTrue(service.startDownload(url("/song.mp3"), false, true,
                autoplay(new Intent()).getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        // The current file changes before the download's work runs, so its completion has to be
        // recorded in old.cache rather than in new.cache.
        service.selectCacheFile("new.cache", false);
        host.settle();
        assertTrue(played());

        // The updater's SAVED reply gives DOWNLOADED; the current file is then saved.
        assertEquals(List.of("DOWNLOADED", "SAVED"), received().subList(received().size() - 2, received().size()));
        // The current map, now new.cache, must not have picked up the item.
        assertFalse(service.hasItem(url("/song.mp3")));
        // Reading old.cache back from disk shows the item was saved there with the same path that
        // the DOWNLOADED broadcast reported.
        AudioCacheMap written = new AudioCacheMap(10, null);
        written.loadFrom(host.app.getFileStreamPath("old.cache"));
        assertTrue(written.isCached(url("/song.mp3")));
        assertEquals(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"), written.getPath(url("/song.mp3")));
    }

    @Test
    public void itemStatesAreSetReadAndBroadcast() {
        String key = "http://example.invalid/a.mp3";
        assertFalse(service.hasItem(key));
        assertEquals(CacheStatus.READY, service.getCacheItem(key).status);

        service.setProgressAndStatus(key, 40, CacheStatus.DOWNLOADING);
        // The second value replaces the first, so the item ends with progress 60 rather than 40.
        service.setProgress2(key, 60);
        service.setItemFlag(key, true);
        host.settle();

        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheStatus.DOWNLOADING, item.status);
        assertEquals(60, item.progress);
        assertTrue(service.hasItem(key));
        assertTrue(service.isCached(key));
        Intent change = last("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deletesACachedFileOrSaysWhyNot() throws IOException {
        String key = "http://example.invalid/a.mp3";
        // Gives the key a file name and marks it cached, then creates an empty file at its path so
        // DELETE has something to remove.
        service.cacheMap.setFileName(key, "a.mp3");
        service.setItemFlag(key, true);
        File file = new File(service.getCachePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        host.start(command("DELETE", "FROM_URI", key));
        assertEquals(key, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));

        String stuck = "http://example.invalid/stuck.mp3";
        service.cacheMap.setFileName(stuck, "stuck");
        service.setItemFlag(stuck, true);
        File folder = new File(service.getCachePath(stuck));
        // A folder with something inside it sits at the cached path, so the delete fails.
        assertTrue(new File(folder, "inside").mkdirs());
        assertTrue(service.deleteCachedFile(stuck));
        host.settle();
        // The failure is reported as an ERROR broadcast naming the folder, and the item stays
        // cached.
        assertEquals("Unable to delete " + folder.getPath(), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(stuck));
    }

    @Test
    public void mapKeepsItsSizeAndMergesDownloadedItemsFirst() throws IOException {
        List<String> deleted = new ArrayList<>();
        // This map holds at most 2 items, and its listener records each deletion as "key result".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        File fileA = new File(map.getPath("a"));
        fileA.getParentFile().mkdirs();
        assertTrue(fileA.createNewFile());
        map.setStatus("b", CacheStatus.QUEUED);
        // "a.mp3" is taken by key a, so a URL ending in a.mp3 gets "a_1.mp3"; its folder and query
        // string are dropped.
        assertEquals("a_1.mp3", map.createFileName("http://example.invalid/x/a.mp3?q=1"));

        // A third key in a map of two pushes a out, deleting its file and telling the listener "a
        // true".
        map.setStatus("c", CacheStatus.QUEUED);
        assertFalse(map.hasItem("a"));
        assertFalse(fileA.exists());
        assertEquals(List.of("a true"), deleted);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setDownloaded("b", true);
        other.setStatus("c", CacheStatus.ERROR);
        // b arrives from the other map as cached, while c keeps this map's QUEUED status over the
        // other map's ERROR.
        map.mergeFrom(other);
        assertTrue(map.isCached("b"));
        assertEquals(CacheStatus.QUEUED, map.getItem("c").status);
    }

    @Test
    public void savesAndLoadsCacheFiles() {
        service.selectCacheFile("saved.cache", false);
        host.settle(); // its loader finds no file yet
        service.setStatus("http://example.invalid/a.mp3", CacheStatus.ERROR);
        service.setItemFlag("http://example.invalid/b.mp3", true);
        host.start(command("SAVE_CACHE", "FILENAME", "saved.cache"));
        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("saved.cache").exists());

        // ONLY_IF_CHANGED skips a save when nothing has changed, so SAVED is still received only
        // once.
        host.start(command("SAVE_CACHE", "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("an unchanged cache is not saved again", 1, received().stream().filter("SAVED"::equals).count());

        // A new process: no map is registered, and a new instance reads the file.
        AudioCacheService.registerCacheMap("saved.cache", null);
        // Stopping the service and settling destroys the instance; the next startService creates a
        // fresh one that has only the file to go on.
        host.app.stopService(new Intent(host.app, AudioCacheService.class));
        host.settle();
        service = startService();
        service.selectCacheFile("saved.cache", false);
        host.settle();
        assertEquals("saved.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem("http://example.invalid/a.mp3").status);
        assertTrue(service.isCached("http://example.invalid/b.mp3"));

        // Loading a file that does not exist ends with an ERROR broadcast.
        host.start(command("LOAD_CACHE", "FILENAME", "missing.cache"));
        assertEquals("ERROR", received().get(received().size() - 1));
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentCache() throws IOException {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setDownloaded("http://example.invalid/b.mp3", true);
        other.saveTo(host.app.getFileStreamPath("other.cache"));
        service.setStatus("http://example.invalid/a.mp3", CacheStatus.QUEUED);

        // The intent goes straight to the AudioCacheLoader service; with MERGE_AND_DELETE it folds
        // other.cache into the current map, keeps the map's existing items, then deletes the file
        // and removes its map from the registry.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://example.invalid/b.mp3"));
        assertTrue(service.hasItem("http://example.invalid/a.mp3"));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        assertNull(AudioCacheService.getCacheMap("other.cache"));
    }
}
