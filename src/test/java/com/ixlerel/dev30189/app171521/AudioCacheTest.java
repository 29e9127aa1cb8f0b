/*
 * Tests the audio cache against an HTTP server running on the loopback address. FileDownloader
 * fetches files and broadcasts its progress. AudioCacheService tracks each URL's status and file
 * path. Saver, loader and updater services keep the cache map in app files, and AudioCacheMap
 * bounds its entries by how recently each was used. Every local broadcast is recorded. Services
 * that Android is asked to start are taken from the application's queue and run on the test thread
 * by runNext, so each test drives the cache one step at a time.
 */
package com.ixlerel.dev30189.app171521;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes the app's actions, and E prefixes its extra keys.
     */
    static final String P = "com.ixlerel.dev30189.app171521.", E = P + "extra.";
    /**
     * The action prefixes of FileDownloader's broadcasts and AudioCache's broadcasts.
     */
    static final String FD = P + "FileDownloader.broadcast.", AC = P + "AudioCache.broadcast.";
    /**
     * Every successful request returns this 3000-byte body. setUp refills it from a fixed seed, so
     * every test sees the same bytes.
     */
    static final byte[] DATA = new byte[3000];

    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Holds a slow response after its first 1000 bytes until this latch is counted down, for at
     * most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private final List<Runnable> services = new ArrayList<>(); // destroyed after each test
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new Random(4).nextBytes(DATA);
        // Port 0 lets the system choose a free port, and base is built from the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets its own thread, so a held slow response does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("missing.mp3")) {
                // A 404 with length -1 sends no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // Paths ending in .html get a text/html type, which the cache refuses. Every other
            // path gets audio/mpeg.
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(200, DATA.length);
            try (OutputStream out = ex.getResponseBody()) {
                // For a slow path, 1000 bytes go out, the handler waits on release, and then the
                // remaining 2000 bytes follow. Other paths send all 3000 bytes at once; await(0)
                // returns without waiting, and the second write is empty.
                int first = path.contains("slow") ? 1000 : DATA.length;
                out.write(DATA, 0, first);
                out.flush();
                release.await(first < DATA.length ? 10 : 0, TimeUnit.SECONDS);
                out.write(DATA, first, DATA.length - first);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) filter.addAction(FD + a);
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) filter.addAction(AC + a);
        // Broadcasts that carry the default category still match, because a filter must list every
        // category an Intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The latch is counted down first so that a held handler thread is let go before the
        // server stops.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (Runnable destroy : services) destroy.run();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so posted broadcasts reach the recorder. The list holds everything received
     * since setUp, not only since the last call.
     */
    private List<Intent> got(String action) {
        idle();
        List<Intent> list = new ArrayList<>();
        for (Intent i : received) if (i.getAction().equals(action)) list.add(i);
        return list;
    }

    /**
     * Polls up to 1000 times, 10 ms apart, idling the main looper each time. That gives about 10
     * seconds before the final assert fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 1000 && !condition.getAsBoolean(); n++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c::destroy);
        return ((ServiceBinder<AudioCacheService>) c.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** Runs the next service Android was asked to start: one of the cache's IntentServices. */
    @SuppressWarnings("unchecked")
    private Intent runNext() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        IntentServiceController<?> c = Robolectric.buildIntentService((Class) cls, intent).create();
        services.add(c::destroy);
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(c.get(), intent);
        idle();
        return intent;
    }

    private static Intent command(String action, String key, String value) {
        // Builds a service command: the action is P + "AudioCache.action." + the given name, with
        // one extra.
        return new Intent(P + "AudioCache.action." + action).putExtra(E + key, value);
    }

    private void download(AudioCacheService svc, String url) throws Exception {
        // The command queues a FileDownloader start, which runNext then performs.
        svc.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, 1);
        runNext();
    }

    private static String message(Intent i) {
        return i.getStringExtra(E + "ERROR_MESSAGE");
    }

    @Test
    public void fileDownloaderDownloadsWithProgress() throws Exception {
        File to = new File(app.getFilesDir(), "dl/a.mp3");
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(E + "FROM_URI", base + "a.mp3").putExtra(E + "TO_PATH", to.getPath()));
        runNext();
        assertEquals(1, got(FD + "DOWNLOADING").size());
        List<Intent> progress = got(FD + "PROGRESS");
        // The last PROGRESS has counted all 3000 bytes. The first already knows the 3000-byte
        // total from the response length.
        assertEquals(DATA.length, progress.get(progress.size() - 1).getLongExtra(E + "PROGRESS_BYTES", 0));
        assertEquals(DATA.length, progress.get(0).getLongExtra(E + "TOTAL_BYTES", 0));
        assertEquals(to.getAbsolutePath(), got(FD + "DOWNLOADED").get(0).getStringExtra(E + "TO_PATH"));
        assertArrayEquals(DATA, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void cacheDownloadGoesQueuedDownloadingDownloaded() throws Exception {
        AudioCacheService svc = bind();
        String url = base + "song.mp3";
        svc.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, 1);
        // QUEUED is set as soon as the command is handled, before the download runs.
        assertEquals(CacheItem.Status.QUEUED, svc.getItem(url).status);
        runNext();
        List<String> statuses = new ArrayList<>();
        for (Intent i : got(AC + "STATUS_CHANGE")) statuses.add(i.getStringExtra(E + "STATUS"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(svc.isCached(url));
        File file = new File(svc.getFilePath(url));
        // The file is named after the URL's last path segment, inside the cache directory.
        assertEquals(new File(svc.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals(url, got(AC + "DOWNLOADED").get(0).getStringExtra(E + "FROM_URI"));
        assertNull(shadowOf(svc).getLastForegroundNotification());
        // The URL is already cached, so downloadFile returns true and starts nothing.
        assertTrue(svc.downloadFile(url)); // already cached: nothing to download, no notification
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        AudioCacheService one = bind();
        String url = base + "kept.mp3";
        download(one, url);
        // SAVE_CACHE queues a saver service, which writes the map to the app file "round".
        one.onStartCommand(command("SAVE_CACHE", "FILENAME", "round"), 0, 2);
        runNext();
        assertTrue(app.getFileStreamPath("round").exists());
        AudioCacheService.putInstance("round", null); // a new process holds no maps
        AudioCacheService two = bind();
        // Switching files queues a loader. Until the loader runs, the new service knows nothing of
        // url.
        two.setCurrentFile("round");
        assertFalse(two.isCached(url));
        runNext();
        assertTrue(two.isCached(url));
        assertEquals(one.getFilePath(url), two.getFilePath(url));
        assertEquals("round", got(AC + "LOADED").get(0).getStringExtra(E + "FILENAME"));
    }

    @Test
    public void requestLoadMergesAndDeletesTheOtherFile() throws Exception {
        String url = base + "b.mp3";
        // A map bounded to 10 entries, with no eviction listener, saved as "other" before the
        // service exists.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath(url, new File(app.getFilesDir(), "b.mp3").getPath());
        other.setItemFlag(url, true);
        other.save(app.getFileStreamPath("other"));
        AudioCacheService svc = bind();
        svc.setCurrentFile("mine");
        // The loader for "mine" finds no saved file yet.
        runNext(); // nothing saved under "mine" yet
        svc.setItemCount("current", 3);
        svc.requestLoad("other");
        // requestLoad queues a loader flagged to merge the file into the current map and then
        // delete it. The item count set just before survives the merge.
        assertTrue(runNext().getBooleanExtra(E + "MERGE_AND_DELETE", false));
        assertTrue(svc.isCached(url));
        assertEquals(3, svc.getItem("current").count);
        // The file is deleted off the test thread, so the test polls until it is gone.
        waitFor(() -> !app.getFileStreamPath("other").exists());
        svc.requestLoad("other");
        // With the file gone, requestLoad starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService svc = bind();
        svc.setCurrentFile("first");
        runNext(); // loader
        String url = base + "late.mp3";
        // The download Intent is held back while the service moves from "first" to "second", so
        // the download finishes after the switch.
        svc.downloadFile(url);
        Intent download = shadowOf(app).getNextStartedService();
        svc.setCurrentFile("second");
        // Leaving "first" queues its saver, then the loader of "second".
        runNext(); // saver of "first"
        runNext(); // loader of "second"
        app.startService(download);
        runNext(); // the download, finishing for "first"
        // A download that ends for a file that is no longer current goes to AudioCacheUpdater. The
        // updater records it in that file instead of the current map.
        Intent update = runNext();
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        AudioCacheMap first = AudioCacheMap.load(app.getFileStreamPath("first"), 10);
        assertTrue(first.isCached(url));
        assertTrue(new File(first.getFilePath(url)).exists());
        // The service, now on "second", holds no entry for url, yet the DOWNLOADED broadcast was
        // still sent.
        assertFalse(svc.isItemPresent(url));
        assertEquals(url, got(AC + "DOWNLOADED").get(0).getStringExtra(E + "FROM_URI"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService svc = bind();
        String url = base + "gone.mp3";
        download(svc, url);
        File file = new File(svc.getFilePath(url));
        svc.onStartCommand(command("DELETE", "FROM_URI", url), 0, 2);
        // Deletion runs asynchronously, so the test waits for the DELETED broadcast.
        waitFor(() -> !got(AC + "DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(svc.isCached(url));
        // The entry stays in the map, back at READY, with no file.
        assertEquals(CacheItem.Status.READY, svc.getItem(url).status);
    }

    @Test
    public void mapDropsLeastRecentlyUsedPastItsBound() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map is bounded to 2 entries. The listener records each eviction as the key followed
        // by its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + ok));
        File[] files = new File[3];
        for (int n = 0; n < 3; n++) {
            files[n] = new File(app.getFilesDir(), n + ".mp3");
            assertTrue(files[n].createNewFile());
        }
        map.setFilePath("0", files[0].getPath());
        map.setFilePath("1", files[1].getPath());
        // Reading "0" marks it as recently used, which leaves "1" as the oldest entry.
        map.getItem("0");
        // A third entry exceeds the bound, so "1" is evicted, its file is deleted, and the
        // listener records "1true".
        map.setFilePath("2", files[2].getPath());
        assertEquals(Arrays.asList("1true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(map.isItemPresent("0") && map.isItemPresent("2") && !map.isItemPresent("1"));
    }

    @Test
    public void errorsCarryMessages() throws Exception {
        AudioCacheService svc = bind();
        String page = base + "page.html";
        download(svc, page); // text/html is unacceptable for the cache
        // The download ends in ERROR. The cache's ERROR broadcast names the URL and mentions the
        // refused type.
        assertEquals(CacheItem.Status.ERROR, svc.getItem(page).status);
        Intent error = got(AC + "ERROR").get(0);
        assertEquals(page, error.getStringExtra(E + "FILE"));
        assertTrue(message(error).contains("text/html"));
        File to = new File(app.getFilesDir(), "x.mp3");
        // A 404 response and a start without TO_PATH each broadcast FileDownloader's ERROR.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(E + "FROM_URI", base + "missing.mp3").putExtra(E + "TO_PATH", to.getPath()));
        runNext();
        app.startService(new Intent(app, FileDownloader.class).putExtra(E + "FROM_URI", base + "a.mp3"));
        runNext();
        List<Intent> errors = got(FD + "ERROR");
        // The first FileDownloader error came from the page download. That makes the 404 the
        // second error and the missing path the third.
        assertTrue(message(errors.get(1)).contains("404"));
        assertEquals(app.getString(R.string.error_invalid_parameters), message(errors.get(2)));
        // The failed download leaves no file behind.
        assertFalse(to.exists());
        assertTrue(got(FD + "DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService svc = bind();
        String url = base + "slow.mp3";
        svc.downloadFile(url);
        Intent download = shadowOf(app).getNextStartedService();
        // Built by hand instead of through runNext, so that onStartCommand hands the work to the
        // IntentService's own worker thread and the test thread stays free.
        IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class, download).create();
        services.add(c::destroy);
        FileDownloader downloader = c.get();
        downloader.onStartCommand(download, 0, 1); // runs on the service's own worker thread
        // The first PROGRESS means the server has sent 1000 bytes and is holding back the rest.
        waitFor(() -> !got(FD + "PROGRESS").isEmpty());
        assertEquals(CacheItem.Status.DOWNLOADING, svc.getItem(url).status);
        svc.cancelDownload(url);
        // cancelDownload asks Android to start FileDownloader with ACTION_CANCEL, and the test
        // delivers that Intent to the running instance.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the latch lets the held response finish.
        release.countDown();
        // IntentService's private looper field is read by reflection so its queued work can be run
        // from the test.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        shadowOf((Looper) worker.get(downloader)).idle(); // the download ends, then the queued CANCEL
        idle();
        assertEquals(CacheItem.Status.CANCELLED, svc.getItem(url).status);
        assertEquals(1, got(FD + "CANCELLED").size());
        assertTrue(got(FD + "DOWNLOADED").isEmpty() && got(FD + "ERROR").isEmpty());
        // The partly written file has been removed.
        assertFalse(new File(svc.getFilePath(url)).exists());
        // A CANCEL that carries no URI still broadcasts CANCELLED.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3); // no URI, no extras
        assertEquals(2, got(FD + "CANCELLED").size());
    }

    @Test
    public void noConnectivityStartsNoDownload() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses at once: it returns false, starts no
        // service and shows no foreground notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioCacheService svc = bind();
        assertFalse(svc.downloadFile(base + "a.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }
}
