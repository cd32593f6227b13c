/*
 * Drives AudioCacheService and its IntentServices (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater) under Robolectric. Each test opens a cache service on its
 * own cache file and takes the intents that service starts from the shadow application's queue.
 * The test runs each of those intents by hand on the test thread, then checks the recorded local
 * broadcasts, the cache items and the files on disk. A JDK HttpServer on a loopback port serves
 * the downloads.
 */
package com.dalrinor.topnokiaringtone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The audio cache with its downloader, loader, saver and updater, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.dalrinor.topnokiaringtone.", X = P + "extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order with P and "broadcast." removed; for example, P +
     * FileDownloader.broadcast.DOWNLOADED is recorded as FileDownloader.DOWNLOADED, the form the
     * assertions compare.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every service built by cacheService, destroyed in tearDown. A test that destroys one of them
     * itself must remove it from this list first.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    /**
     * The autoplay target. assertPlayed counts the broadcasts with its action, test.PLAY.
     */
    private final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    private HttpServer server;
    private String base;
    /**
     * The Accept header of the latest request. It is written on the server's thread and read on
     * the test thread, hence volatile.
     */
    private volatile String accept;
    /**
     * started opens once /slow has sent its first 1000 bytes, and release lets it send the rest,
     * so a cancel can arrive in the middle of a download.
     */
    private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().replace(P, "").replace("broadcast.", ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Any path starting with /missing gets a 404 with no body.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The 3000-byte length is declared before any data is sent, so the 1000 and 2000
                // zero bytes written below must add up to it.
                exchange.sendResponseHeaders(200, 3000);
                OutputStream body = exchange.getResponseBody();
                body.write(new byte[1000]);
                if (path.startsWith("/slow")) {
                    body.flush();
                    started.countDown();
                    try {
                        // Waits at most five seconds, so a test that never counts down release
                        // still finishes.
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                body.write(new byte[2000]);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // Intents sent with CATEGORY_DEFAULT match only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : caches) {
            controller.destroy();
        }
        // stop(0) doesn't wait for exchanges that are still open.
        server.stop(0);
    }

    @Test
    public void downloadLandsInTheCacheIsSavedAndLoadsBackInANewService() throws Exception {
        AudioCacheService cache = cacheService("download_cache.dat");
        String url = base + "/track.mp3";
        // AUTOPLAY together with a PendingIntent asks the cache to fire play once the file has
        // arrived.
        cache.onStartCommand(download(url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        run(FileDownloader.class);
        // LocalBroadcastManager delivers on the main looper, so the cache's own broadcasts, sent
        // in reply to the downloader's, are recorded after all three of the downloader's.
        assertEquals(asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED",
                "AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED"), broadcasts);
        assertEquals("audio/*", accept);
        CacheItem item = cache.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The whole 3000-byte body reached the file.
        assertEquals(3000, new File(item.filePath).length());
        assertPlayed();

        // The download made the cache queue a saver, and running it writes download_cache.dat.
        run(AudioCacheSaver.class);
        assertTrue(broadcasts.contains("AudioCache.SAVED"));
        caches.remove(0).destroy();
        // With this file name's registered map set to null, the second service takes its entries
        // from the saved file, as LOADED and the path check below show.
        AudioCacheService.registerCacheMap("download_cache.dat", null);
        AudioCacheService second = cacheService("download_cache.dat");
        assertTrue(broadcasts.contains("AudioCache.LOADED"));
        assertTrue(second.isCached(url));
        assertEquals(item.filePath, second.getPath(url));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService cache = cacheService("delete_cache.dat");
        String url = base + "/a.mp3";
        // The file enters the cache directly, without a download.
        File file = cachedFile(cache, url);
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", url), 0, 1);
        // The delete finishes asynchronously, so the test polls until DELETED arrives.
        await(() -> broadcasts.contains("AudioCache.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void failedDownloadsBroadcastErrorAndLeaveNoFile() throws Exception {
        AudioCacheService cache = cacheService("error_cache.dat");
        // Two failure cases: an HTTP 404, and a body whose content type is HTML rather than audio.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            // Cleared on each round so the assertions see only this URL's broadcasts.
            broadcasts.clear();
            String url = base + path;
            cache.onStartCommand(download(url), 0, 1);
            run(FileDownloader.class);
            assertTrue(path, broadcasts.contains("FileDownloader.ERROR") && broadcasts.contains("AudioCache.ERROR"));
            assertFalse(broadcasts.contains("FileDownloader.DOWNLOADED"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
            // getPath still returns the planned path for the failed URL, and no file may exist
            // there.
            assertFalse(new File(cache.getPath(url)).exists());
        }
    }

    @Test
    public void downloadOfAnAlreadyCachedFilePlaysAtOnce() throws Exception {
        AudioCacheService cache = cacheService("cached_cache.dat");
        String url = base + "/b.mp3";
        cachedFile(cache, url);
        cache.onStartCommand(download(url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // No downloader runs here; idling alone delivers ALREADY_IN_CACHE and the autoplay
        // broadcast.
        idle();
        assertEquals(asList("AudioCache.ALREADY_IN_CACHE"), broadcasts);
        assertPlayed();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadThatStartsNothingLeavesTheForeground() throws Exception {
        AudioCacheService cache = cacheService("nothing_cache.dat");
        // An empty URL starts nothing, yet the service still leaves the foreground.
        assertFalse(cache.startDownload("", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWithOverwriteReplacesTheCachedFile() throws Exception {
        AudioCacheService cache = cacheService("overwrite_cache.dat");
        String url = base + "/f.mp3";
        // makePath gives the place where the cache would store this URL. Writing 10 bytes there
        // and marking the URL cached sets up an existing entry.
        File file = new File(cache.cache.makePath(url));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        cache.cache.setPath(url, file.getPath());
        cache.setCached(url, true);
        cache.onStartCommand(download(url).putExtra(X + "OVERWRITE", true), 0, 1);
        run(FileDownloader.class);
        // OVERWRITE makes the download run despite the cached entry, and the 3000 bytes served
        // replace the 10.
        assertEquals(3000, file.length());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // The running service uses current_cache.dat, while the broadcast below names
        // other_cache.dat, a file that no service has open.
        cacheService("current_cache.dat");
        String url = base + "/c.mp3";
        // Sent the way FileDownloader would announce a finished download, without running it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", "/music/c.mp3")
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        idle();
        // The updater, started in reaction to that broadcast, records the entry in
        // other_cache.dat.
        run(AudioCacheUpdater.class);
        // Read straight from the file, which shows the entry was written to disk.
        AudioCacheMap other = AudioCacheLoader.read(app, "other_cache.dat");
        assertTrue(other.isCached(url));
        assertEquals("/music/c.mp3", other.getPath(url));
        assertTrue(broadcasts.contains("AudioCache.DOWNLOADED"));
        assertPlayed();
    }

    @Test
    public void cancelOfAQueuedDownloadIsNoError() throws Exception {
        AudioCacheService cache = cacheService("cancel_cache.dat");
        String url = base + "/d.mp3";
        cache.onStartCommand(download(url), 0, 1);
        // Takes the queued download intent off the started-services list without running it, so
        // the download never starts.
        next(FileDownloader.class);
        cache.cancelDownload(url);
        // onStartCommand passes the CANCEL on to the IntentService queue: it reaches onHandleIntent
        run(FileDownloader.class);
        assertFalse(broadcasts.contains("FileDownloader.ERROR"));
        // A cancel of a download that never ran leaves the item QUEUED and broadcasts no error.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
    }

    @Test
    public void cancelOfARunningDownloadLeavesNoFile() throws Exception {
        AudioCacheService cache = cacheService("stop_cache.dat");
        String url = base + "/slow.mp3";
        cache.onStartCommand(download(url), 0, 1);
        // The download request goes to a downloader built by hand, so it can run on a thread of
        // its own.
        Intent request = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // onHandleIntent runs on a worker thread, as it would inside IntentService, which leaves
        // the test thread free to cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the server has sent its first 1000 bytes, so the download is under way.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        cache.cancelDownload(url);
        // The cancel intent goes to the same downloader while its worker is still reading; startId
        // 2 because this is the downloader's second start.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        // The server sends the remaining bytes only after the cancel has been delivered.
        release.countDown();
        worker.join();
        // Delivers the broadcasts the worker thread sent.
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        // The partly written file is gone.
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(broadcasts.contains("FileDownloader.DOWNLOADED"));
    }

    @Test
    public void mergeTakesInTheSharedCacheFileAndDeletesIt() throws Exception {
        AudioCacheService cache = cacheService("own_cache.dat");
        String url = base + "/e.mp3";
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath(url, "/music/e.mp3");
        shared.setCached(url, true);
        // Written under the name audio_cache.dat before the merge reads it.
        AudioCacheSaver.write(app, "audio_cache.dat", shared);
        cache.mergeCache("audio_cache.dat");
        // mergeCache queues a loader for the shared file, and running that loader brings its
        // entries into this cache.
        run(AudioCacheLoader.class);
        assertTrue(cache.isCached(url));
        assertEquals("/music/e.mp3", cache.getPath(url));
        // The shared file is deleted asynchronously, so the test polls until it is gone.
        await(() -> !app.getFileStreamPath("audio_cache.dat").exists());
    }

    /**
     * Builds and creates a cache service, points it at its own file and runs the loader it queues,
     * so the map is ready before the test acts.
     */
    private AudioCacheService cacheService(String filename) throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        controller.get().setCurrentFile(filename);
        run(AudioCacheLoader.class);
        // List.remove(Object) drops only the first matching entry.
        broadcasts.remove("AudioCache.ERROR"); // a new cache file is not found
        return controller.get();
    }

    /**
     * Registers a 10-byte file in the app's files directory as the cached copy of url. Every call
     * reuses the name cached.mp3.
     */
    private File cachedFile(AudioCacheService cache, String url) throws Exception {
        File file = new File(app.getFilesDir(), "cached.mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        cache.cache.setPath(url, file.getPath());
        cache.setCached(url, true);
        return file;
    }

    private static Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url);
    }

    /**
     * Skips services of other classes, such as a loader or a saver, until it reaches one of
     * serviceClass. The intents it skips are not kept.
     */
    private Intent next(Class<?> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    /** Handles the next intent started for the service class as its worker thread would. */
    private <T extends IntentService> void run(Class<T> serviceClass) throws Exception {
        Intent intent = next(serviceClass);
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        // getDeclaredMethod finds only a method that serviceClass itself declares, and
        // setAccessible opens it even though it is protected.
        Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        // Delivers the broadcasts the handler sent before the service is destroyed.
        idle();
        controller.destroy();
    }

    private void assertPlayed() {
        // Exactly one: sending the autoplay intent a second time would also fail this check.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds in all, and idles the main
        // looper each time so posted work and broadcasts can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
