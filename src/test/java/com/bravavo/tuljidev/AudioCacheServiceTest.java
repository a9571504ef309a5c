/*
 * Robolectric tests that drive AudioCacheService through onStartCommand intents and direct calls,
 * with a local HttpServer as the download source. Every AudioCache broadcast heard through
 * LocalBroadcastManager is kept in order in heard, and the tests find results there by action name
 * and key. The server counts requests and can hold a /slow response halfway through, using two
 * latches. From these the tests check the downloaded bytes, CacheItem status, the download
 * notification and foreground state. tearDown releases a held response before stopping the server,
 * then destroys every service and removes downloaded files and static cache registrations so that
 * later tests start clean.
 */
package com.bravavo.tuljidev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These prefixes are joined with names such as "DOWNLOAD", "FROM_URI" and "TO_PATH" to build
     * intents and read broadcast extras, so they must match the strings the service reads and
     * sends.
     */
    private static final String ACTION = "com.bravavo.tuljidev.AudioCache.action.";
    private static final String EXTRA = "com.bravavo.tuljidev.extra.";
    /**
     * One random value for the whole class, added as a query to every url() so a key never matches
     * a file that an earlier run left in the shared cache folder.
     */
    private static final String RUN = UUID.randomUUID().toString();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order; tearDown also deletes the file named by each one's
     * TO_PATH.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final ServiceHost host = new ServiceHost(app);
    /**
     * Controllers made by newService, destroyed in tearDown; a test that destroys one itself must
     * remove it here (see savesLoadsAndSelectsCaches) so it is not destroyed twice.
     */
    private final List<ServiceController<?>> created = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Counts handled requests, so tests can show that a cached key or a cancelled queued download
     * never reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down after the first flush of every response, so awaiting it means at least one
     * request has started sending.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * A /slow response waits on this after its first 4 bytes; the cancel test releases it, and
     * tearDown releases it as well in case a test failed first.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Serves "sound of <path>" as audio/mpeg, or as text/html for *.html; /slow* waits halfway.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a /slow handler blocked on slowRelease does not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            // The type follows the extension only; the service refuses the text/html answer for
            // page.html.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For "/slow.mp3" the body is "sound of /slow.mp3", so "soun" is sent and the rest
                // waits; other paths write zero bytes first and then the whole body.
                int half = path.startsWith("/slow") ? 4 : 0;
                out.write(body, 0, half);
                out.flush();
                slowStarted.countDown();
                if (half > 0) {
                    await(slowRelease);
                }
                out.write(body, half, body.length - half);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these six AudioCache broadcasts.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.bravavo.tuljidev.AudioCache.broadcast." + name);
        }
        // An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too, and answer() adds it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // FileDeleteTask runs at once; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Releasing first lets a held handler finish before the server stops.
        slowRelease.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: its receivers must not hear the next one
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : created) {
            controller.destroy();
        }
        // Services that ServiceHost started are destroyed too, not only the ones made here.
        for (ServiceController<?> controller : host.running.values()) {
            controller.destroy();
        }
        // the downloaded files are in a folder shared with other runs
        for (Intent intent : heard) {
            // String.valueOf turns a missing TO_PATH into "null" so File gets a non-null argument;
            // deleting a file that does not exist just returns false.
            new File(String.valueOf(intent.getStringExtra(EXTRA + "TO_PATH"))).delete();
        }
        // the registered caches are static
        for (String cacheId : new String[] {"c1", "c2", "old", "cur", "A", "B"}) {
            // Registering null for each cache id the tests use clears the static registration.
            AudioCacheService.registerCache(cacheId, null);
        }
    }

    private static byte[] body(String path) {
        // The body depends only on the path, so a test can recompute the expected bytes from a
        // key's URI path.
        return ("sound of " + path).getBytes(StandardCharsets.UTF_8);
    }

    private static void await(CountDownLatch latch) {
        try {
            // A ten-second limit fails the test instead of hanging it.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // a URI of the server, new to the shared cache folder, so no earlier file answers for it
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "?run=" + RUN;
    }

    private ServiceController<AudioCacheService> newService() {
        // create() runs only onCreate; the service is started later through onStartCommand.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        created.add(controller);
        return controller;
    }

    private static void download(AudioCacheService service, String key) {
        // Every start uses startId 1.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key), 0, 1);
    }

    // the last AudioCache broadcast of that name about the key (FROM_URI or FILENAME)
    private Intent heard(String name, String key) {
        Intent found = null;
        for (Intent intent : heard) {
            // A broadcast matches on its action suffix and on either extra; the loop keeps the
            // last match and returns null if there is none.
            if (intent.getAction().endsWith(".broadcast." + name) && (key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || key.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                found = intent;
            }
        }
        return found;
    }

    // the notification of the running downloads
    private Object downloadNotification() {
        // Null once the notification has been removed.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsTwoFilesThenAnswersFromTheCacheAndRefusesHtml() throws Exception {
        AudioCacheService service = newService().get();
        String first = url("a.mp3");
        String second = url("b.mp3");
        download(service, first);
        download(service, second);
        // The notification already shows after both starts and before any work has run.
        assertNotNull(downloadNotification());
        host.drain();
        for (String key : new String[] {first, second}) {
            File file = new File(heard("DOWNLOADED", key).getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(body(new URI(key).getPath()), Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(key).status);
        }
        // After both downloads finish, foreground is stopped and the notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(downloadNotification());

        // already on the device: answered without a request
        download(service, first);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(heard("ALREADY_IN_CACHE", first));
        // Answering from the cache starts no further service.
        assertNull(shadowOf(app).peekNextStartedService());
        // Still two requests, so the repeated key made none.
        assertEquals(2, requests.get());
        assertNull(downloadNotification());

        // an HTML page is refused
        String page = url("page.html");
        download(service, page);
        host.drain();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        // ERROR is the latest broadcast of all, not just the latest for this key.
        assertTrue(heard.get(heard.size() - 1).getAction().endsWith(".broadcast.ERROR"));
    }

    @Test
    public void startsNothingWithoutANetwork() {
        AudioCacheService service = newService().get();
        // No active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("a.mp3"), false, false, null));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelsARunningAndAQueuedDownload() throws Exception {
        AudioCacheService service = newService().get();
        String runningKey = url("slow.mp3");
        String queuedKey = url("b.mp3");
        download(service, runningKey);
        download(service, queuedKey);
        host.deliver();
        // Once this returns, the first response is held after 4 bytes and the second download has
        // not yet made a request.
        await(slowStarted); // the first is half read, the second waits behind it
        service.cancelDownload(queuedKey);
        host.deliver();
        service.cancelDownload(runningKey);
        host.deliver();
        slowRelease.countDown();
        host.drain();
        for (String key : new String[] {runningKey, queuedKey}) {
            assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(key).status);
            assertFalse(new File(service.getFilePath(key)).exists());
        }
        // One request: the queued download was cancelled before it ever reached the server.
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService service = newService().get();
        String key = url("a.mp3");
        download(service, key);
        host.drain();
        String path = service.getFilePath(key);
        assertTrue(new File(path).exists());
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key), 0, 2);
        host.drain();
        assertFalse(new File(path).exists());
        assertEquals(path, heard("DELETED", key).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.hasCachedFile(key));
    }

    @Test
    public void savesLoadsAndSelectsCaches() throws Exception {
        ServiceController<AudioCacheService> first = newService();
        // k0 is recorded before any cache is selected.
        first.get().setStatus("k0", CacheItem.Status.ERROR);
        first.get().selectCache("c1");
        // Nothing has been saved yet, so draining reads no records.
        host.drain(); // no records yet
        assertTrue(first.get().containsItem("k0")); // the unnamed starting cache's items move into the first one
        first.get().setProgressAndStatus("k", 40, CacheItem.Status.CANCELLED);
        first.get().onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        host.drain();
        assertNotNull(heard("SAVED", "c1"));
        // Destroyed here, so it is removed from created to avoid a second destroy in tearDown.
        first.destroy();
        created.remove(first);
        host.drain();

        // a new instance reads the records back from the file
        AudioCacheService.registerCache("c1", null);
        AudioCacheService second = newService().get();
        second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "c1"), 0, 1);
        host.drain();
        second.selectCache("c1");
        assertEquals(CacheItem.Status.CANCELLED, second.getCacheItem("k").status);
        assertEquals(40, second.getCacheItem("k").progress);

        // selecting another cache saves the current one first
        second.setStatus("k2", CacheItem.Status.ERROR);
        second.selectCache("c2");
        host.drain();
        // The file itself is read, which shows that switching to c2 saved c1 with k2 in it.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("c1")).contains("k2"));
    }

    @Test
    public void mergesAnOldCacheAndDeletesIt() throws Exception {
        AudioCacheService service = newService().get();
        service.selectCache("old");
        host.drain();
        service.setStatus("kOld", CacheItem.Status.CANCELLED);
        service.selectCache("cur"); // saves "old"
        host.drain();
        assertTrue(app.getFileStreamPath("old").exists());
        // Clears the in-memory registration, so merging must load "old" from disk.
        AudioCacheService.registerCache("old", null); // as after a restart: only on disk
        service.setStatus("kCur", CacheItem.Status.ERROR);

        service.mergeAndDeleteCache("old");
        host.drain();
        assertNotNull(heard("LOADED", "old"));
        assertTrue(service.containsItem("kOld"));
        assertTrue(service.containsItem("kCur"));
        // After the merge, the file of the old cache is deleted.
        assertFalse(app.getFileStreamPath("old").exists());
        // not loaded again
        service.mergeAndDeleteCache("old");
        // A second merge of the same id starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadOfAnotherCacheThroughTheUpdater() throws Exception {
        AudioCacheService service = newService().get();
        service.selectCache("A");
        host.drain();
        String key = url("a.mp3");
        service.download(key);
        // The download started while A was current, and it finishes after B is selected.
        service.selectCache("B"); // the download now belongs to a cache that is not current
        host.drain();
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("A"));
        assertTrue(saved.isCached(key));
        assertEquals(heard("DOWNLOADED", key).getStringExtra(EXTRA + "TO_PATH"), saved.getFilePath(key));
        // The key is in A's saved file but not in B, the current cache.
        assertFalse(service.containsItem(key));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A's copy in memory holds it too, so leaving A again saves it once more
        service.selectCache("A");
        assertTrue(service.hasCachedFile(key));
        service.selectCache("B");
        host.drain();
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("A")).isCached(key));
    }

    @Test
    public void answersThroughTheBoundApi() throws Exception {
        AudioCacheService service = newService().get();
        AudioCacheApi api = (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        String key = url("a.mp3");
        assertTrue(api.download(key));
        host.drain();
        assertEquals(heard("DOWNLOADED", key).getStringExtra(EXTRA + "TO_PATH"), api.getFilePath(key));
        assertTrue(api.hasCachedFile(key));
        assertTrue(api.containsItem(key));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(key).status);
        String unknown = url("b.mp3");
        assertFalse(api.containsItem(unknown) || api.hasCachedFile(unknown));
        assertEquals("", api.getFilePath(unknown));
    }

    // a broadcast as FileDownloader or AudioCacheUpdater sends it, delivered at once
    private void answer(String action, String key, String cacheId) {
        // The action is "com.bravavo.tuljidev." followed by, say,
        // "FileDownloader.broadcast.DOWNLOADED"; the key is set both as FROM_URI and as KEY, and
        // an empty AUDIO_CACHE_FILENAME stands for the current cache in the cases below.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.bravavo.tuljidev." + action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "KEY", key)
                .putExtra(EXTRA + "TO_PATH", "/x").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheId));
        // LocalBroadcastManager hands broadcasts to the main looper, so idling it delivers this
        // one before the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsOnlyItsOwnDownloadsAndNeverBelowZero() {
        AudioCacheService service = newService().get();
        String k1 = url("1.mp3");
        String k2 = url("2.mp3");
        String k3 = url("3.mp3");
        service.download(k1);
        // one start answered twice: the count stops at zero
        answer("FileDownloader.broadcast.DOWNLOADED", k1, "");
        // The same key is answered twice for a single start; the second answer must not take the
        // count below zero.
        answer("FileDownloader.broadcast.DOWNLOADED", k1, "");
        // With the count at zero, foreground is stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
        service.download(k2);
        service.download(k3);
        // events of another cache for keys this service does not count leave the count alone
        answer("FileDownloader.broadcast.CANCELLED", k1, "other");
        answer("FileDownloader.broadcast.DOWNLOADED", url("x.mp3"), "other");
        answer("AudioCacheUpdater.broadcast.SAVED", url("y.mp3"), "other");
        // A SAVED answer for another cache is still passed on as an AudioCache DOWNLOADED
        // broadcast for that key.
        assertNotNull(heard("DOWNLOADED", url("y.mp3")));
        // A DOWNLOADED answer for another cache adds no item to the current one.
        assertFalse(service.containsItem(url("x.mp3")));
        answer("FileDownloader.broadcast.DOWNLOADED", k2, "");
        // k2 is done but k3 is still counted, so foreground stays on.
        assertFalse(shadowOf(service).isForegroundStopped()); // k3 still runs
        answer("FileDownloader.broadcast.CANCELLED", k3, "");
        // The cancel of k3 brings the count to zero.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
