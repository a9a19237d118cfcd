/*
 * Drives AudioCacheService under Robolectric against a loopback HTTP server, covering downloads,
 * cache hits, failed and cancelled downloads, deletion, saving and loading cache files,
 * bound-client state changes and eviction past capacity. setUp starts the server and a Host. Each
 * test then sends start intents through that Host and calls Host.await, which runs the main looper
 * and delivers the intents until a condition on recorded broadcasts or service state holds. The
 * request counter shows how often the server was really hit. The release latch keeps the slow
 * response streaming until tearDown counts it down.
 */
package com.elralia.com;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The tests join these prefixes with short names to form the intent actions, broadcast actions
     * and extra keys they expect the service to use.
     */
    private static final String ACTION = "com.elralia.com.AudioCache.action.";
    private static final String BROADCAST = "com.elralia.com.AudioCache.broadcast.";
    private static final String EXTRA = "com.elralia.com.extra.";

    /**
     * Counts every HTTP exchange, 404s included, so a test can prove that a cached key was not
     * fetched a second time.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * One-shot latch: the slow.mp3 handler loops until it is counted down. JUnit builds a new test
     * instance per test, so each test gets an unreleased latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Ends in a slash, so base + "a.mp3" is requested with the path "/a.mp3", which the handler
     * echoes into the body.
     */
    private String base;
    /**
     * Reassigned when a test closes its host and starts a new one; tearDown closes whichever host
     * is current then.
     */
    private Host host;

    /**
     * Serves "audio of <path>" as audio/mpeg; missing.mp3 is a 404, page.mp3 is text/html, and
     * slow.mp3 sends 1000 bytes each 20 ms until the test ends.
     */
    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, read back below from getAddress; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each exchange gets its own pooled thread, so a slow.mp3 handler blocked in its loop does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            // For a.mp3 the body is "audio of /a.mp3", 15 bytes, which the tests later compare
            // with the cached file's contents.
            final byte[] body = ("audio of " + path).getBytes(UTF_8);
            // Set before any sendResponseHeaders call, so every path but page.mp3 is labelled
            // audio/mpeg, the 404 included.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the 404 with no body at all.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/slow.mp3")) {
                    // Declares 1,000,000 bytes. At 1000 bytes per 20 ms that would take 20
                    // seconds, longer than Host.await's 10-second limit, so the download cannot
                    // finish while a test waits.
                    exchange.sendResponseHeaders(200, 1000000);
                    // The do-while writes and flushes one chunk before the first wait, so the
                    // client sees progress at once.
                    do {
                        out.write(new byte[1000]);
                        out.flush();
                    } while (!release.await(20, TimeUnit.MILLISECONDS));
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        // Built from the same loopback address the server is bound to, plus the port the system
        // assigned.
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        host = newHost();
    }

    @After
    public void tearDown() {
        // Releases any blocked slow.mp3 handler first, so its thread ends instead of streaming on
        // after the services and server are gone.
        release.countDown();
        host.close();
        server.stop(0);
    }

    private static Host newHost() {
        // Records the nine broadcast actions the tests inspect. The last is the loader's own
        // LOADED action, which also counts loads of files that are not the current cache file.
        return new Host(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "STATUS_CHANGE", "com.elralia.com.AudioCacheLoader.broadcast.LOADED");
    }

    private Intent action(String action) {
        // An explicit intent naming AudioCacheService with no data URI; Host routes it by
        // component class name.
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class);
    }

    private void download(String name) {
        // A plain download: only the source URI, with no autoplay or overwrite extras.
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + name));
    }

    /**
     * Downloads one file as the first download of the test and gives its path in the cache.
     */
    private String downloadedPath(String name) throws InterruptedException {
        download(name);
        // The count of exactly 1 is why this must be the test's first download; a later call would
        // not wait.
        host.await(() -> host.heard(BROADCAST + "DOWNLOADED").size() == 1);
        return host.service(AudioCacheService.class).getCachedPath(base + name);
    }

    private static String contents(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
    }

    /**
     * Autoplay should fire the given PendingIntent once its download ends. Both downloads should
     * leave the service out of the foreground.
     */
    @Test
    public void downloadsIntoTheCacheThenLeavesTheForeground() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        download("b.mp3");
        // Waits for both downloads together and assumes no order of completion.
        host.await(() -> host.heard(BROADCAST + "DOWNLOADED").size() == 2);

        AudioCacheService service = host.service(AudioCacheService.class);
        for (String name : Arrays.asList("a.mp3", "b.mp3")) {
            final String path = service.getCachedPath(base + name);
            // Each cached file sits directly in the cache directory and keeps the source name as
            // the end of its file name.
            assertEquals(service.getCachePath(), new File(path).getParent());
            assertTrue(path.endsWith(name));
            assertEquals("audio of /" + name, contents(path));
            assertTrue(service.isCached(base + name));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + name).status);
        }
        assertEquals(2, host.heard(BROADCAST + "DOWNLOADING").size());
        // Sending the PendingIntent shows up in the application shadow's broadcast list; local
        // broadcasts go through LocalBroadcastManager and are not listed there.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A repeated download of a cached key should be answered from the cache, while the OVERWRITE
     * extra should force a second fetch.
     */
    @Test
    public void cachedKeyIsNotFetchedAgainUnlessOverwritten() throws Exception {
        final String key = base + "a.mp3";
        final String first = downloadedPath("a.mp3");
        AudioCacheService service = host.service(AudioCacheService.class);

        download("a.mp3");
        host.await(() -> host.heard(BROADCAST + "ALREADY_IN_CACHE").size() == 1);
        // Still one request: the second DOWNLOAD never reached the server.
        assertEquals(1, requests.get());
        // The test expects a cache hit to leave the item READY rather than DOWNLOADED.
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A fresh copy comes in at a new path; the old one is the alternate path meanwhile.
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "OVERWRITE", true));
        host.await(() -> host.heard(BROADCAST + "DOWNLOADED").size() == 2);
        // The overwrite made the second and only other request.
        assertEquals(2, requests.get());
        assertNotEquals(first, service.getCachedPath(key));
        assertEquals(first, service.getAlternatePath(key));
    }

    /**
     * Both a 404 and a 200 carrying text/html should end in an error, with no file left behind.
     */
    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        download("missing.mp3");
        download("page.mp3");
        // Index 0 is read as missing.mp3's error and index 1 as page.mp3's, so the test relies on
        // the errors arriving in start order.
        host.await(() -> host.heard(BROADCAST + "ERROR").size() == 2);

        AudioCacheService service = host.service(AudioCacheService.class);
        List<String> messages = new ArrayList<>();
        for (Intent error : host.heard(BROADCAST + "ERROR")) {
            messages.add(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        // Passing the message as the assertion text shows it when the check fails.
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        for (String name : Arrays.asList("missing.mp3", "page.mp3")) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            // getCachedPath still yields a path for a failed key, but nothing may exist at it.
            assertFalse(new File(service.getCachedPath(base + name)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadShowsProgressThenEndsCancelled() throws Exception {
        final String key = base + "slow.mp3";
        download("slow.mp3");
        final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Polls until the download notification's text ends with slow.mp3, which shows the
        // download has begun and posted progress.
        host.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("slow.mp3");
        });
        AudioCacheService service = host.service(AudioCacheService.class);
        // The notification text is exactly the cached file's name, not the source URL.
        assertEquals(new File(service.getCachedPath(key)).getName(), shadowOf(notifications)
                .getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The cancel goes to FileDownloader, not AudioCacheService; Host delivers it to that
        // class's own instance, creating it on first use.
        host.app.startService(new Intent("com.elralia.com.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.await(() -> service.getItem(key).status == CacheItem.Status.CANCELLED);
        // The partly written file must be removed on cancel.
        assertFalse(new File(service.getCachedPath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, download is expected to refuse at once and return false.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "a.mp3"));
    }

    /**
     * Deleting should remove the file and uncache the item, even when the delete ends after the
     * service is destroyed.
     */
    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() throws Exception {
        final String key = base + "a.mp3";
        final String path = downloadedPath("a.mp3");
        AudioCacheService service = host.service(AudioCacheService.class);

        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", key));
        host.await(() -> host.heard(BROADCAST + "DELETED").size() == 1);
        // The DELETED broadcast carries the removed file's path as TO_PATH.
        assertEquals(path, host.heard(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
        // The item stays in the map as READY; only its cached flag is cleared.
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);

        // A delete that ends after the service is destroyed still uncaches the item in its map.
        final String other = base + "b.mp3";
        download("b.mp3");
        host.await(() -> host.heard(BROADCAST + "DOWNLOADED").size() == 2);
        // The map is kept directly because the service that owns it is destroyed before the delete
        // ends.
        final AudioCacheMap map = service.cache;
        // The serial AsyncTask executor is held, so the delete ends only once the service is gone.
        final CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // ends the hold
            }
        });
        // true means the delete was accepted; its work waits behind the held task on the serial
        // executor.
        assertTrue(service.deleteCachedFile(other));
        host.close();
        hold.countDown();
        // await still works after close: it only idles the main looper and polls the map.
        host.await(() -> !map.isCached(other));
    }

    /**
     * A saved cache file should load into a new service, and save, load and registry rules should
     * hold around it.
     */
    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // setState and setPinned add entries directly, without downloads, to give the file
        // something to hold.
        service.setState(base + "1", CacheItem.Status.DOWNLOADED);
        service.setPinned(base + "1", true);
        service.setState(base + "2", CacheItem.Status.READY);
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        host.await(() -> host.heard(BROADCAST + "SAVED").size() == 1);
        // getFileStreamPath points into the app's private files directory, where the saver is
        // expected to write.
        assertTrue(host.app.getFileStreamPath("saved.cache").exists());

        // Nothing changed since: no second save starts.
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // A condition that is already true makes await do one pass: it delivers the pending
        // SAVE_CACHE intent, idles the looper and returns.
        host.await(() -> true);
        // Host.started holds every delivered intent, so exactly one intent to AudioCacheSaver
        // means the ONLY_IF_CHANGED request started no save.
        assertEquals(1, host.started.stream().filter(i -> i.getComponent().getClassName().equals(AudioCacheSaver.class.getName())).count());

        host.close();
        AudioCacheService.registerCache("saved.cache", null);
        // The old host destroyed its service, so the new host creates a fresh AudioCacheService on
        // its first service call.
        host = newHost();
        AudioCacheService fresh = host.service(AudioCacheService.class);
        fresh.switchFile("saved.cache", true);
        // Entries added while the file loads: a new key is kept, a loaded key keeps its loaded entry.
        fresh.setState(base + "1", CacheItem.Status.ERROR);
        fresh.setState(base + "3", CacheItem.Status.QUEUED);
        host.await(() -> host.heard(BROADCAST + "LOADED").size() == 1);
        assertTrue(fresh.isCached(base + "1"));
        // base + "1" keeps its loaded DOWNLOADED state, overriding the ERROR set while the file
        // loaded.
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(base + "1").status);
        assertTrue(fresh.hasItem(base + "2"));
        // base + "3" existed only in memory, so the load kept it.
        assertEquals(CacheItem.Status.QUEUED, fresh.getItem(base + "3").status);

        host.app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        // A missing file should end in an ERROR broadcast; this is the first one.
        host.await(() -> host.heard(BROADCAST + "ERROR").size() == 1);

        // A file other than the current one only goes into the registry, and can be loaded again.
        Files.copy(host.app.getFileStreamPath("saved.cache").toPath(), host.app.getFileStreamPath("other.cache").toPath());
        host.app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
        // A count of 2: the first came from fresh's switchFile to saved.cache, the second from
        // other.cache.
        host.await(() -> host.heard("com.elralia.com.AudioCacheLoader.broadcast.LOADED").size() == 2);
        // With the file gone, the second LOAD_CACHE must read the disk again and fail, giving the
        // second ERROR.
        assertTrue(host.app.getFileStreamPath("other.cache").delete());
        host.app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
        host.await(() -> host.heard(BROADCAST + "ERROR").size() == 2);
    }

    /**
     * A download started while one cache file is current should be recorded in that file, not in
     * the file current when it ends.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        final String key = base + "a.mp3";
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchFile("first.cache", false);
        assertTrue(service.download(key));
        service.switchFile("second.cache", false);
        host.await(() -> host.heard(BROADCAST + "DOWNLOADED").size() == 1);
        // The finished download was not added to second.cache's map.
        assertFalse(service.hasItem(key));

        AudioCacheService.registerCache("first.cache", null);
        service.switchFile("first.cache", false);
        // Switching back should load first.cache and its recorded download.
        host.await(() -> host.heard(BROADCAST + "LOADED").size() == 1);
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertEquals("audio of /a.mp3", contents(service.getCachedPath(key)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsStatesAndHearsTheirChanges() throws Exception {
        final String key = base + "a.mp3";
        // onBind returns a ServiceBinder, so its getService yields the service itself, used
        // through AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class)
                .onBind(new Intent(host.app, AudioCacheService.class))).getService();
        List<String> changes = new ArrayList<>();
        api.setStatusListener((changed, state) -> changes.add(changed + " " + state));

        api.setProgressState(key, 40, CacheItem.Status.DOWNLOADING);
        api.setPinned(key, true);
        // Only one entry: setProgressState called the listener at once, and setPinned did not call
        // it.
        assertEquals(Arrays.asList(key + " DOWNLOADING"), changes);
        assertEquals(40, api.getItem(key).progress);
        assertTrue(api.isCached(key));
        // The listener ran synchronously, but the local broadcast is delivered only once await
        // idles the main looper.
        host.await(() -> host.heard(BROADCAST + "STATUS_CHANGE").size() == 1);
        Intent change = host.heard(BROADCAST + "STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void pastCapacityTheOldestEntryAndItsFileGo() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        File oldest = new File(service.getCachePath(), "oldest.mp3");
        oldest.getParentFile().mkdirs();
        Files.write(oldest.toPath(), new byte[1]);
        // Writing through the map gives base + "0" a real file, and makes it the oldest entry.
        service.cache.setPath(base + "0", oldest.getPath());
        // Adding capacity more keys makes capacity + 1 entries. With a capacity of 3, for example,
        // keys 1 to 3 join key 0 and key 0 goes.
        for (int i = 1; i <= AudioCacheService.getDefaultCapacity(); i++) {
            service.setState(base + i, CacheItem.Status.READY);
        }
        // The file is gone as soon as the loop ends, while the DELETED broadcast arrives only
        // after the looper idles.
        assertFalse(oldest.exists());
        assertFalse(service.hasItem(base + "0"));
        assertTrue(service.hasItem(base + "1"));
        host.await(() -> host.heard(BROADCAST + "DELETED").size() == 1);
        assertEquals(base + "0", host.heard(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
