/*
 * Runs Audio486227_PlaylistManager as an IntentService, one intent at a time, with actions named
 * under PREFIX and extras under EXTRA, all pointing at FILE in app storage. A local HTTP server
 * answers every request with the same one-entry M3U list, because the screen's tracks include a
 * playlist link. handle() builds a fresh service, runs one intent, drains the looper and reports
 * the last broadcast as "broadcast.NAME STATUS". The managers' static current playlist is shared
 * between calls, so each test sets it or clears it deliberately.
 */
package com.Tortera.rinto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio486227_PlaylistManager driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names carry the screen's name, but extra keys do not, so the last test reuses EXTRA
     * with every manager.
     */
    private static final String PREFIX = "com.Tortera.rinto.Audio486227.PlaylistManager.";
    private static final String EXTRA = "com.Tortera.rinto.PlaylistManager.extra.";
    private static final String FILE = "Audio486227_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void listen() throws Exception {
        // The screen's tracks hold a playlist link to the stream server on localhost.
        server = StreamServer.start(exchange -> {
            // Every path gets status 200 and the same body: an M3U header and one relative entry.
            byte[] body = "#EXTM3U\ntone.wav\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent with categories matches only a filter that lists each of them. This lets
        // through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The static playlist is cleared so no test sees one left over from another test.
        Audio486227_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent intent(String action) {
        // The explicit class makes this a direct intent to the manager. Every request names the
        // same FILENAME.
        return new Intent(PREFIX + "action." + action, null, context, Audio486227_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load() {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved file older than one day counts as stale.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
    }

    private String handle(Intent intent) {
        // handleIntent runs the service's work synchronously on this thread. The idle afterwards
        // delivers the local broadcasts it queued.
        Robolectric.buildIntentService(Audio486227_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return lastBroadcast();
    }

    private String lastBroadcast() {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS "STALE" becomes
        // "broadcast.PLAYLIST_NOT_LOADED STALE". A missing status adds nothing.
        return last.getAction().substring(PREFIX.length()) + (status == null ? "" : " " + status);
    }

    /**
     * With withTracks false the playlist has its path and owner but no items, which EXPAND then
     * fills in.
     */
    private Playlist screenPlaylist(boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio486227/playlist_918010_787860_486227";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClass = "com.Tortera.rinto.Audio486227";
        if (withTracks) {
            builder.withResources(context, R.array.Audio486227_track_files, R.array.Audio486227_track_titles,
                    R.array.Audio486227_track_descriptions, R.array.Audio486227_track_types);
        }
        return builder.build();
    }

    @Test
    public void savedPlaylistIsLoadedWhileFresh() {
        Playlist playlist = screenPlaylist(true);
        Audio486227_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("broadcast.PLAYLIST_SAVED", handle(intent("SAVE")));
        // Clearing the static playlist means the following LOAD can only get its playlist from the
        // file SAVE wrote.
        Audio486227_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("broadcast.PLAYLIST_LOADED", handle(load()));
        assertEquals(playlist.id, broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(playlist.equalsPlaylist(Audio486227_PlaylistManager.getCurrentPlaylist()));
        // readStatus returns the last status the manager stored, so it is readable after the
        // service is gone.
        assertEquals(PlaylistStatus.FRESH, Audio486227_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void missingStaleOrBrokenFileIsNotLoaded() throws Exception {
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", handle(load()));

        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, twice the one-day max age, so valid JSON with
        // this time loads as STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        write("{\"saved\":" + twoDaysAgo + ",\"playlist\":{\"id\":\"Audio486227/p\",\"shuffleMode\":\"SEQUENTIAL\","
                + "\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"items\":[]}}");
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", handle(load()));

        // Truncated JSON fails to parse, which is reported as ERROR_LOADING rather than STALE or
        // NOT_FOUND.
        write("{\"saved\":");
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", handle(load()));
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandsFromTheArraysAndSaves() {
        Audio486227_PlaylistManager.setCurrentPlaylist(screenPlaylist(false));
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio486227_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio486227_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio486227_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio486227_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        assertEquals("broadcast.PLAYLIST_SAVED", handle(expand));
        // PLAYLIST_EXPANDED is the first broadcast and PLAYLIST_SAVED the last, so expanding
        // finishes before saving.
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(PREFIX.length()));
        Playlist expanded = Audio486227_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        // The folder is the part of the path before the slash: "Audio486227/playlist_…" gives
        // "Audio486227".
        assertEquals("Audio486227", expanded.folder);
        assertTrue(expanded.getItem(2).type.isLive());

        // A later LOAD reads back the expanded items that SAVE_AFTER_EXPANDING wrote to FILE.
        assertEquals("broadcast.PLAYLIST_LOADED", handle(load()));
        assertTrue(expanded.equalsPlaylist(Audio486227_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelEndsQueuedWorkAsCancelled() {
        Audio486227_PlaylistManager.setCurrentPlaylist(screenPlaylist(true));
        handle(intent("SAVE"));
        // The service is created with a LOAD intent that is not handled yet, so the LOAD waits in
        // the queue.
        IntentServiceController<Audio486227_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio486227_PlaylistManager.class, load()).create();

        // CANCEL goes through onStartCommand, with start id 2, before the queued LOAD is handled.
        manager.get().onStartCommand(intent("CANCEL"), 0, 2);
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled LOAD ends as an ERROR broadcast with status CANCELLED_LOADING, and that
        // status is also what is stored.
        assertEquals("broadcast.ERROR CANCELLED_LOADING", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio486227_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void everyManagerReportsAnExpandAfterACancelOnceAsCancelled() {
        // One unexpanded playlist is handed to every manager, each through its own setter, since
        // the setter names differ.
        Playlist playlist = screenPlaylist(false);
        Audio486227_PlaylistManager.setCurrentPlaylist(playlist);
        Audio486228_PlaylistManager.setCurrentPlaylist(playlist);
        Audio486230_PlaylistManager.setCurrentPlaylist(playlist);
        Audio486231_PlaylistManager.setCurrentPlaylist(playlist);
        Audio486233_PlaylistManager.setCurrentPlaylist(playlist);
        Audio486235_PlaylistManager.setLoadedPlaylist(playlist);
        Audio486241_PlaylistManager.setLastPlaylist(playlist);
        Audio486245_PlaylistManager.setCurrentPlaylist(playlist);
        Audio486247_PlaylistManager.setLoadedPlaylist(playlist);
        for (Class<? extends IntentService> type : Arrays.asList(Audio486227_PlaylistManager.class, Audio486228_PlaylistManager.class,
                Audio486230_PlaylistManager.class, Audio486231_PlaylistManager.class, Audio486233_PlaylistManager.class,
                Audio486235_PlaylistManager.class, Audio486241_PlaylistManager.class, Audio486245_PlaylistManager.class,
                Audio486247_PlaylistManager.class)) {
            // For example, Audio486230_PlaylistManager gives
            // "com.Tortera.rinto.Audio486230.PlaylistManager.".
            String prefix = "com.Tortera.rinto." + type.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
            List<String> errors = new ArrayList<>();
            // Each manager gets its own receiver and list. Receivers from earlier rounds stay
            // registered but match only their own prefix.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    errors.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            }, filter);
            IntentServiceController<? extends IntentService> manager =
                    Robolectric.buildIntentService(type, new Intent(prefix + "action.EXPAND", null, context, type)).create();
            // As with LOAD, CANCEL reaches the service while its EXPAND is still queued.
            manager.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, type), 0, 2);
            manager.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one error, CANCELLED_EXPANDING, is expected per manager. A failure message
            // names the manager class.
            assertEquals(type.getSimpleName(), Arrays.asList("CANCELLED_EXPANDING"), errors);
        }
    }
}
