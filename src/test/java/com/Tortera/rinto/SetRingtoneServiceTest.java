/*
 * Runs SetRingtoneService synchronously under Robolectric and checks both the local broadcasts it
 * sends and the default sound it records. setUp registers a receiver that collects the action of
 * each broadcast in arrival order. set builds the intent with the item, folder and type extras,
 * runs it, then idles the main looper so those broadcasts reach the list before the assertions.
 * stored resolves a media store uri to its file through the DATA column.
 */
package com.Tortera.rinto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Only the success and error actions are collected; any other local broadcast is ignored.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Wraps a bare asset file name as an ASSET item titled "Tone" with an empty third field.
     */
    private void set(String file, int type) {
        set(new AudioItem(file, "Tone", "", AudioItem.ItemType.ASSET), type);
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_FOLDER", "Audio486227")
                .putExtra("com.Tortera.rinto.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the calling thread, so the download or copy has
        // finished when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so without this idle the
        // broadcasts list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file behind a media store uri. */
    private File stored(Uri uri) {
        // The cursor is closed by try-with-resources; moveToFirst must succeed, so the uri has to
        // match at least one row.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return new File(cursor.getString(0));
        }
    }

    @Test
    public void setsRemoteFileAsNotificationSound() throws Exception {
        byte[] sound = {'R', 'I', 'F', 'F', 1, 2, 3};
        // Port 0 lets the system pick a free port, read back below for the item's url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/bell.wav", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            set(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/bell.wav",
                    "Bell", "", AudioItem.ItemType.URL), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // The server is stopped even when set throws, and set returns only after the service
            // has finished.
            server.stop(0);
        }

        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
        File stored = stored(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // A notification sound is expected in a folder named Notifications.
        assertEquals("Notifications", stored.getParentFile().getName());
        assertArrayEquals(sound, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void missingAssetEndsInError() {
        set("missing.wav", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), broadcasts);
        // On error no default notification uri is recorded.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
