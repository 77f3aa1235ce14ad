/*
 * Tests HtmlFetchTask and AssetInfoTask under Robolectric's paused AsyncTask shadow, with the
 * background work routed to a single-thread executor. A local HttpServer serves a status page, a
 * plain page and an audio response, and each handler waits on the release latch so a test can hold
 * a request open. The listeners record each call as a string in calls, in order. finish drains the
 * executor and then idles the main looper so the posted callbacks run before the assertions.
 */
package com.Tortera.rinto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * The ampersand is written as an entity and the bitrate sits inside a bold tag, so the parse
     * test covers both.
     */
    static final String STATUS_PAGE = "<html><head><title>Stream Status</title></head><body><table>"
            + "<tr><td>Stream Status:</td><td>Stream is up</td></tr>"
            + "<tr><td>Current Listeners:</td><td>12</td></tr>"
            + "<tr><td>Unique Listeners:</td><td>9</td></tr>"
            + "<tr><td>Peak Listeners:</td><td>40</td></tr>"
            + "<tr><td>Max Listeners:</td><td>100</td></tr>"
            + "<tr><td>Bitrate:</td><td><b>128</b> kbps</td></tr>"
            + "<tr><td>Current Song:</td><td>Band &amp; Friends - Song</td></tr>"
            + "</table></body></html>";

    private HttpServer server;
    private CountDownLatch release;
    /**
     * One thread runs the tasks one after another in execute order, which fixes the order of
     * entries in calls.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<String> calls = new ArrayList<>();
    private TrackMetadata metadata;
    private final List<TrackInfo> infos = new ArrayList<>();

    /**
     * Records "result", or "error", the code and the url.
     */
    private final HtmlFetchTask.ResultListener htmlListener = new HtmlFetchTask.ResultListener() {
        @Override
        public void onResult(TrackMetadata m) {
            calls.add("result");
            metadata = m;
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + code + " " + url);
        }
    };

    private final InfoListener infoListener = new InfoListener() {
        @Override
        public void onTrackInfo(TrackInfo i) {
            calls.add("info");
            infos.add(i);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Makes execute hand doInBackground to this executor instead of Robolectric's default.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // A count of 0 lets await return at once; the cancel test replaces it with a count of 1.
        release = new CountDownLatch(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/status", "text/html; charset=UTF-8", STATUS_PAGE);
        serve("/other", "text/html", "<html><body>Welcome</body></html>");
        serve("/stream", "audio/mpeg", "ID3");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            try {
                // Waits at most 10 seconds, and after an interrupt the response is still sent.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lets the background work end, then runs what it posted to the main thread. */
    private void finish() throws InterruptedException {
        // shutdown still lets queued tasks finish; the assertion fails if they take longer than 20
        // seconds.
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void htmlFetchReadsStatusPage() throws Exception {
        new HtmlFetchTask(htmlListener).execute(url("/status"));
        finish();

        assertEquals(List.of("result"), calls);
        assertEquals("Band & Friends - Song", metadata.getSongTitle());
        assertEquals(1, metadata.online);
        assertEquals(12, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        // parse can be called directly on page text; replacing "Stream is up" with "Server is
        // down" gives online 0.
        assertEquals(0, HtmlFetchTask.parse(STATUS_PAGE.replace("Stream is up", "Server is down")).online);
    }

    @Test
    public void htmlFetchReportsErrorsThenEmptyResult() throws Exception {
        // Opening and then closing a socket leaves a port with nothing listening, so connecting to
        // it fails.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        // The four urls give a refused connection, a path with no handler, an HTML page without
        // the status table, and an audio response.
        String[] urls = {unreachable, url("/missing"), url("/other"), url("/stream")};
        for (String u : urls) {
            new HtmlFetchTask(htmlListener).execute(u);
        }
        finish();

        // Each error is followed by a result for the same task, giving code -1 for the refused
        // connection, -2 for the missing path, and -3 for both the plain page and the stream.
        assertEquals(List.of("error -1 " + urls[0], "result", "error -2 " + urls[1], "result",
                "error -3 " + urls[2], "result", "error -3 " + urls[3], "result"), calls);
        // The result after an error is the shared empty instance, checked by identity and not by
        // field values.
        assertSame(TrackMetadata.empty(), metadata);
    }

    @Test
    public void cancelStopsTaskWithoutResult() throws Exception {
        // With a count of 1 the handler blocks, so the task is still in the background when it is
        // cancelled.
        release = new CountDownLatch(1);
        HtmlFetchTask task = new HtmlFetchTask(htmlListener);
        task.execute(url("/status"));
        task.cancel(true);
        // Releasing the handler lets the blocked request end so the executor can terminate within
        // finish.
        release.countDown();
        finish();

        // A cancelled task calls neither onResult nor onError.
        assertEquals(List.of(), calls);
    }

    @Test
    public void assetInfoReadsTags() throws Exception {
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio486227/tone_1.wav");
        // The shadow retriever finds metadata by data source, so this source is built from the
        // same descriptor, offset and length that the task gets from the asset.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetInfoTask(infoListener).execute(tagged);
        finish();

        assertEquals(List.of("info"), calls);
        TrackInfo info = infos.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void assetInfoOfAnUnreadableAssetIsNull() throws Exception {
        AssetFileDescriptor broken = RuntimeEnvironment.getApplication().getAssets().openFd("Audio486227/tone_1.wav");
        // For this source the shadow retriever throws IllegalArgumentException instead of
        // returning tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(),
                broken.getStartOffset(), broken.getLength()), new IllegalArgumentException());
        new AssetInfoTask(infoListener).execute(broken);
        finish();

        assertEquals(List.of("info"), calls);
        // An unreadable asset still calls the listener once, with null.
        assertNull(infos.get(0));
    }
}
