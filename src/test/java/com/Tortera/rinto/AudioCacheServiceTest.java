/*
 * Runs AudioCacheService against a real HTTP server on the loopback interface, with Robolectric
 * standing in for the system. Started services are only queued, and runStartedServices hands each
 * queued intent to its service by hand. A test can instead take one intent and run it later, which
 * places a cache-file switch, a cancel or the service's destroy at a chosen point. Results are
 * checked on the service's items, the files on disk, the index read back from storage and the
 * recorded broadcasts.
 */
package com.Tortera.rinto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final byte[] BODY = new byte[50000];
    private static final String INDEX = "audio_cache.dat";

    private HttpServer server;
    /**
     * Run by the slow handler between its first 1000 bytes and the rest; volatile because the
     * server thread reads what the test thread sets.
     */
    private volatile Runnable afterFirstChunk;
    private Context app;
    private AudioCacheService service;
    private FileDownloader downloader;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < BODY.length; i++)
            BODY[i] = (byte) i;
        // Port 0 lets the system pick a free port, which url() reads back. Paths other than the
        // two contexts get the server's 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> send(exchange, false));
        server.createContext("/slow.mp3", exchange -> send(exchange, true));
        server.start();

        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // One downloader instance serves the whole test, so a cancel passed to its onStartCommand
        // reaches the download it is running; loader, saver and updater are built new for each
        // intent.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Runs whatever services setting the index file starts, before any test begins.
        service.setCurrentFile(INDEX);
        runStartedServices();
        // Records every matching broadcast in order; actions() reduces each one to the part after
        // its last dot, such as ERROR.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("DOWNLOADED", "ERROR", "DELETED", "SAVED"));
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop(0);
        // The cache maps are static, so both index names used here are reset to null for the next
        // test.
        AudioCacheService.putCacheMap(INDEX, null);
        AudioCacheService.putCacheMap("other_cache.dat", null);
    }

    private void send(HttpExchange exchange, boolean slow) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(BODY, 0, 1000);
            out.flush();
            // On the slow path, the test's hook runs while the client has read only the first
            // chunk.
            if (slow)
                afterFirstChunk.run();
            out.write(BODY, 1000, BODY.length - 1000);
        } catch (IOException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static IntentFilter filter(String... events) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : events)
            filter.addAction("com.Tortera.rinto.AudioCache.broadcast." + event);
        return filter;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /** Plays the system's part: runs each service that was started, and delivers the broadcasts. */
    private void runStartedServices() {
        // Loops until nothing is queued. Idling the main looper delivers broadcasts and posted
        // work, which can start more services; an intent for any other class is taken off the
        // queue and dropped.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null)
                return;
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName()))
                downloader.onHandleIntent(intent);
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheUpdater.class.getName()))
                Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
        }
    }

    @Test
    public void missingUrlEndsInError() {
        String url = url("/missing.mp3");
        service.queueDownload(url);
        runStartedServices();

        // No context serves /missing.mp3, so the server answers 404, and the ERROR broadcast's
        // file extra carries that code.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(new File(service.getCachePath(url)).exists());
        Intent error = broadcasts.get(actions().indexOf("ERROR"));
        assertTrue(error.getStringExtra("com.Tortera.rinto.extra.FILE").contains("404"));
    }

    @Test
    public void cancelStopsRunningDownload() {
        String url = url("/slow.mp3");
        service.queueDownload(url);
        // The download intent is taken off the queue but not run yet, so the cancel intent that
        // cancelDownload starts can be sent in the middle of the transfer.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.cancelDownload(url);
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The cancel reaches the downloader through onStartCommand, with start id 2, while its
        // onHandleIntent is still inside the download.
        afterFirstChunk = () -> downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        runStartedServices();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        String path = service.getCachePath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void requestForCachedTrackLeavesForeground() {
        String url = url("/track.mp3");
        service.queueDownload(url);
        runStartedServices();
        // Queuing a track that is already cached returns true, and the service must then leave the
        // foreground.
        assertTrue(service.queueDownload(url));
        runStartedServices();

        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletionEndingAfterDestroyDoesNotCrash() {
        String url = url("/track.mp3");
        service.queueDownload(url);
        runStartedServices();
        String path = service.getCachePath(url);
        List<Runnable> deletions = new ArrayList<>();
        // AsyncTask work is collected in deletions instead of running, so the deletion can run
        // after onDestroy.
        ShadowPausedAsyncTask.overrideExecutor(deletions::add);
        assertTrue(service.deleteCache(url));
        service.onDestroy();
        // The deletion runs only now, against a destroyed service; idling then delivers its
        // main-thread completion.
        deletions.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenToThatIndex() throws Exception {
        String url = url("/track.mp3");
        service.queueDownload(url);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The index file switches while the download is still queued; the result must still land
        // in the index that was current at queue time.
        service.setCurrentFile("other_cache.dat");
        runStartedServices();
        downloader.onHandleIntent(download);
        runStartedServices();

        // Read back from storage rather than from the service, so the check covers what was
        // actually saved.
        AudioCacheMap index = AudioCacheMap.read(app, INDEX);
        assertTrue(index.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, index.getStatus(url));
        assertTrue(new File(index.getPath(url)).delete());
        assertTrue(actions().contains("DOWNLOADED"));
    }
}
