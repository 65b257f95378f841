/*
 * Tests the offline audio cache service by sending it action intents and checking its broadcasts,
 * its per-URI state and the files it writes. Each send calls onStartCommand directly, then runs
 * every intent service that call started and idles the main looper, so the replies are recorded
 * before the assertions run. Files come from a LoopbackServer on 127.0.0.1. The cancel test runs
 * the downloader on its own thread, so the cancel can arrive while the transfer is still going.
 * Broadcasts are searched newest first, so a repeated action is checked by its latest reply.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The offline cache, sent its intents; the services it starts run as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen";
    /**
     * All zero bytes; the server writes them in 1024-byte pieces, so 20000 bytes make 20 pieces
     * (19 full and one of 544 bytes), and a 200 ms pause gives the slow download about 4 s.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;

    @Before
    public void createTheService() {
        // AsyncTasks that the code under test starts run at once on the calling thread, so their
        // work is finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only created; each intent is delivered later by calling onStartCommand directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private void send(AudioCacheService service, String action, String extra, String value) {
        // The action is the package plus a fixed suffix, e.g. PACKAGE +
        // ".AudioCache.action.DOWNLOAD", and the extra name is built the same way.
        Intent intent = new Intent(PACKAGE + ".AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PACKAGE + ".extra." + extra, value);
        // Flags 0 and start id 1; the service is driven by hand rather than started through the
        // framework.
        service.onStartCommand(intent, 0, 1);
        // Robolectric only records startService calls, so the services this call started must be
        // run here.
        runStartedServices();
    }

    /** Runs the intent services that were started, one at a time, and delivers their replies. */
    private void runStartedServices() {
        Intent started;
        // getNextStartedService removes each intent from the queue, so services started while
        // handling an earlier one are also run before the loop ends.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // A new instance of the named intent service handles each intent.
            ScreenHost.handle(started.getComponent().getClassName(), started);
        }
        // Work posted to the main looper, such as replies, runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the most recent matching broadcast wins; returns null if there is
        // none.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((PACKAGE + "." + action).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadWritesTheFileIntoTheCache() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // A pause of 0 sends the whole body without delay.
            String uri = server.serve("/song.mp3", "audio/mpeg", AUDIO, 0).url("/song.mp3");
            send(cache, "DOWNLOAD", "FROM_URI", uri);

            assertNotNull(lastBroadcast("AudioCache.broadcast.DOWNLOADING"));
            assertNotNull(lastBroadcast("AudioCache.broadcast.DOWNLOADED"));
            assertTrue(cache.getItem(uri).complete);
            File file = new File(cache.getPath(uri));
            // The cached file must sit under the service's cache directory.
            assertTrue(file.getPath().startsWith(cache.getDirectory()));
            assertEquals(AUDIO.length, file.length());

            // Downloading the same URI again must answer ALREADY_IN_CACHE, carrying the URI in
            // FROM_URI.
            send(cache, "DOWNLOAD", "FROM_URI", uri);
            assertEquals(uri, lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE")
                    .getStringExtra(PACKAGE + ".extra.FROM_URI"));
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String uri = server.serve("/song.mp3", "audio/mpeg", AUDIO, 0).url("/song.mp3");
            send(cache, "DOWNLOAD", "FROM_URI", uri);
            // Taken before the delete, because the path is looked up through the cache entry that
            // the delete removes.
            File file = new File(cache.getPath(uri));

            send(cache, "DELETE", "FROM_URI", uri);

            assertFalse(file.exists());
            assertNotNull(lastBroadcast("AudioCache.broadcast.DELETED"));
            assertFalse(cache.isCached(uri));
        }
    }

    @Test
    public void aWebPageIsRefused() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // An HTML content type, so the download is expected to fail and leave no file.
            String uri = server.serve("/song.mp3", "text/html; charset=utf-8", "<html></html>").url("/song.mp3");
            send(cache, "DOWNLOAD", "FROM_URI", uri);

            Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
            // The ERROR reply names the URI in FILE, and its message also contains it.
            assertEquals(uri, error.getStringExtra(PACKAGE + ".extra.FILE"));
            assertTrue(error.getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE").contains(uri));
            assertEquals(CacheItem.CacheState.ERROR, cache.getState(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        // One worker thread holds the blocking onHandleIntent, so the test thread stays free to
        // cancel.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try (LoopbackServer server = new LoopbackServer()) {
            final String uri = server.serve("/slow.mp3", "audio/mpeg", AUDIO, 200).url("/slow.mp3");
            cache.download(uri, false, false);
            // Taken off the queue by hand instead of through runStartedServices, so it can run on
            // the worker thread.
            final Intent download = shadowOf(app).getNextStartedService();
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            Future<?> running = worker.submit(() -> downloader.onHandleIntent(download));
            // Polls every 10 ms for up to 10 s until the download reports DOWNLOADING, idling the
            // main looper so state posted there is applied.
            long until = System.currentTimeMillis() + 10000;
            while (cache.getState(uri) != CacheItem.CacheState.DOWNLOADING && System.currentTimeMillis() < until) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            cache.cancelDownload(uri);
            // The intent that cancelDownload started goes to the same downloader instance whose
            // onHandleIntent is running, with start id 2.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            // Fails the test with a TimeoutException if the handler has not returned within 5 s.
            running.get(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(uri));
            assertFalse(cache.isCached(uri));
        } finally {
            worker.shutdownNow();
        }
    }

    @Test
    public void aSavedIndexLoadsIntoAFreshService() {
        cache.setPath("http://127.0.0.1:1/a.mp3", "/cache/a.mp3");
        cache.setState("http://127.0.0.1:1/a.mp3", CacheItem.CacheState.DOWNLOADED);
        cache.setComplete("http://127.0.0.1:1/a.mp3", true);
        send(cache, "SAVE_CACHE", "FILENAME", "index.dat");
        assertNotNull(lastBroadcast("AudioCache.broadcast.SAVED"));

        // A separate instance, so the cached entry must come from the saved file and not from
        // memory.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        send(fresh, "LOAD_CACHE", "FILENAME", "index.dat");

        assertEquals("index.dat", lastBroadcast("AudioCache.broadcast.LOADED").getStringExtra(PACKAGE + ".extra.FILENAME"));
        assertTrue(fresh.isCached("http://127.0.0.1:1/a.mp3"));
        assertEquals("/cache/a.mp3", fresh.getPath("http://127.0.0.1:1/a.mp3"));
    }
}
