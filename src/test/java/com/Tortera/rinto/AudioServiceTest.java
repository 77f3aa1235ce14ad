/*
 * Drives AudioService straight through onStartCommand under Robolectric and records every local
 * broadcast it sends, so tests can check error messages and state changes. setUp first gives the
 * shadow media player info for both asset tones, then registers the receiver, then builds the
 * service and hands it a two-track playlist. send() delivers one intent and drains the main
 * looper, so work the service posted and the broadcasts it sent are done before a test asserts.
 */
package com.Tortera.rinto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.Tortera.rinto.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            try (AssetFileDescriptor descriptor = context.getAssets().openFd("Audio486227/" + name)) {
                // ShadowMediaPlayer only prepares data sources it has media info for.
                // MediaInfo(1000, 0) gives each tone a 1000 ms duration and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        IntentFilter filter = new IntentFilter();
        // Each action is PREFIX + "broadcast." + name, for example
        // "com.Tortera.rinto.broadcast.ERROR".
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Intents are kept in the order they arrive. states() reads and clears this shared list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        playlist = twoTones("tones");
        // The service is fully created before it gets the playlist, so the playlist is in place
        // before any test sends it an intent.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /** Two asset tracks in the folder Audio486227. */
    private static Playlist twoTones(String name) {
        return new Playlist.PlaylistBuilder("Audio486227/" + name, name)
                .addTracks(new String[]{"tone_1.wav", "tone_2.wav"}, new String[]{"Tone 1", "Tone 2"},
                        new String[]{"", ""}, new String[]{"asset", "asset"})
                .build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative trackIndex sends the intent with no TRACK_INDEX extra at all.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        // The flags are 0 and the start id is 1.
        service.onStartCommand(intent, 0, 1);
        // Without draining the looper, broadcasts the service posted would not have reached the
        // list yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        // Because the list is cleared here, each call sees only the broadcasts sent since the
        // previous call.
        broadcasts.clear();
        return states;
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // No media info was registered for this uri, so the shadow player cannot open track 1.
        playlist.getItem(1).uri = "missing.wav";
        send(service.getPlayAction(), 1);
        // Only the last broadcast is read, so the error broadcast must be the final one sent. The
        // message uses track 1's title, "Tone 2".
        assertEquals("Unable to play Tone 2", broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(List.of("Stopped"), states());
    }

    @Test
    public void aPlayIntentForAnotherPlaylistWaitsForItsManager() {
        Playlist other = twoTones("other");
        // The manager is named by class name only, and wrapped below in an immutable PendingIntent
        // for the service to fire.
        Intent load = new Intent().setClassName(context, PREFIX + "Audio486227_PlaylistManager");
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", other.id);
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // The playlist id does not match the current one, so the service starts the manager
        // instead of playing. Robolectric records that start.
        assertEquals(PREFIX + "Audio486227_PlaylistManager", shadowOf(context).getNextStartedService().getComponent().getClassName());

        // Nothing plays until the loaded playlist comes back through this static callback. Idling
        // then runs the deferred play, whose TRACK_INDEX of 1 selects tone_2.wav.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(other, service.getPlaylist());
        assertEquals("tone_2.wav", service.getCurrentItem().uri);
    }
}
