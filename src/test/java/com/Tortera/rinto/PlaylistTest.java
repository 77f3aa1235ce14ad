/*
 * Tests Playlist on its own: moving between tracks under the repeat and shuffle modes, comparing
 * playlists, saving and loading through PlaylistLoader, and expanding tracks whose URL is a .pls
 * or .m3u list served by a local HTTP server. tracks() builds asset-only playlists whose file,
 * title and description are all the same given string, so two calls with the same names build
 * equal playlists.
 */
package com.Tortera.rinto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tracks(String... files) {
        String[] types = new String[files.length];
        // Every track gets the "asset" type, so no playlist built here needs the network.
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio1/list", "List");
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks("a", "b", "c");
        playlist.setCurrentIndex(2);
        // With the builder's repeat mode, a completed last track does not move on: advance returns
        // false and the index stays at 2. A MANUAL advance wraps to 0.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous from index 0 wraps round to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays track 2 on completion, but a MANUAL advance still moves on and wraps
        // to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track to the first one, "a".
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals("a", playlist.getCurrentItem().uri);
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks("a", "b", "c", "d", "e");
        // The current index is set before shuffling because the shuffled order starts from the
        // current track.
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // advance returns false once every track has played. A repeated index would make add
        // return false and fail the assertion.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        // A MANUAL advance after the end wraps to the start of the shuffled order, which is the
        // original index 3.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());

        // A shuffled playlist still equals an unshuffled one with the same tracks. hasSameItems,
        // however, depends on order: "a, b" does not match "b, a".
        assertTrue(playlist.equalsPlaylist(tracks("a", "b", "c", "d", "e")));
        assertTrue(playlist.hasSameItems(playlist));
        assertTrue(tracks("a", "b").hasSameItems(tracks("a", "b")));
        assertFalse(tracks("a", "b").hasSameItems(tracks("b", "a")));
    }

    @Test
    public void fileKeepsThePlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio486227/list";
        builder.ownerClass = "com.Tortera.rinto.Audio486227";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.author = "Someone";
        Playlist playlist = builder.addTracks(new String[]{"tone_1.wav", "http://localhost/a.mp3", "http://localhost/live"},
                new String[]{"One", "Two", "Three"}, new String[]{"d1", "d2", "d3"}, new String[]{"asset", "URL", "stream"}).build();
        playlist.setCurrentIndex(1);

        // save stamps the file with the current time. The check below allows up to 60,000 ms
        // between saving and reading it back.
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist read = loader.getPlaylist(context);

        assertTrue(playlist.equalsPlaylist(read));
        // The folder is not set on the builder. It comes from the path: "Audio486227/list" gives
        // "Audio486227".
        assertEquals("Audio486227", read.folder);
        assertEquals(builder.ownerClass, read.ownerClass);
        assertEquals("Someone", read.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, read.source);
        assertEquals(1, read.getCurrentIndex());
        // The three types read back as three kinds: "asset" is an asset, "URL" is downloadable,
        // and "stream" is live.
        assertTrue(read.getItem(0).isAsset() && read.getItem(1).isDownloadable() && read.getItem(2).type.isLive());
    }

    @Test
    public void playlistLinksExpandIntoTheirEntries() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/radio.pls", "[playlist]\nFile1=http://127.0.0.1/one\nTitle1=Radio One\nFile2=http://127.0.0.1/two\nNumberOfEntries=2\n");
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1,First\nfirst.mp3\nhttp://127.0.0.1/x?a=b\n");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist playlist = new Playlist.PlaylistBuilder("Audio1/list", "List").addTracks(
                    new String[]{"tone.wav", base + "/radio.pls", base + "/list.m3u"},
                    new String[]{"Tone", "Radio", "List"}, new String[]{"", "", ""},
                    new String[]{"asset", "stream", "url"}).build();
            // The count is 5: the asset, plus two entries from the .pls, plus two from the .m3u.
            // Entry 1 takes its Title1, "Radio One". Entry 2 has no title line, so it keeps the
            // link's title "Radio" and its live type.
            assertEquals(5, playlist.size());
            assertEquals("Radio One", playlist.getItem(1).title);
            assertEquals("Radio", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).type.isLive());
            // The relative "first.mp3" is resolved against the list's address, and its #EXTINF
            // title "First" is kept. The absolute URL with a query string is kept unchanged.
            assertEquals(base + "/first.mp3", playlist.getItem(3).uri);
            assertEquals("First", playlist.getItem(3).title);
            assertEquals("http://127.0.0.1/x?a=b", playlist.getItem(4).uri);

            // No context serves /gone.pls, so the server answers 404 and build returns null
            // instead of a playlist.
            assertNull(new Playlist.PlaylistBuilder("Audio1/list", "List").addTracks(new String[]{base + "/gone.pls"},
                    new String[]{"Gone"}, new String[]{""}, new String[]{"stream"}).build());
        } finally {
            server.stop(0);
        }
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio486227_track_types, R.array.Audio486227_track_files));
    }

    private static void serve(HttpServer server, String path, String body) {
        // Each registered path replies with status 200 and its fixed UTF-8 body, with the length
        // sent in the headers.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
