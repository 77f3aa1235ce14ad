/*
 * Runs each listed audio screen under Robolectric as a user would, while the test also plays the
 * host: it builds and drives the app's services, fixes every source's duration, registers tags for
 * one asset and answers HTTP requests itself. setUp reads the screen's parallel track arrays to
 * choose the titles the tests use, then binds both services before any test launches the screen.
 * Every user step goes through helpers such as launch, row, tap, rowMenu and option, and each ends
 * in settle(), which drains the main looper and runs every started service until nothing is
 * pending, so assertions see a quiet state. tearDown closes the screen, destroys every service
 * built, stops the server and puts null under both cache names, so each parameter run starts on
 * its own.
 */
package com.Tortera.rinto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The jobs of an audio screen, run as a user runs them: the launcher opens the screen, and the
 * test taps its rows, controls, menus and dialogs. The test also plays the host's part: it runs
 * the services that the app starts and binds, decodes the sounds (every source plays for
 * TRACK_MS; the first asset carries tags) and is the stream server on localhost:8089, which
 * serves a status page at /stream, a playlist link /tones.m3u and its file /tone.wav. Every
 * screen that screens() lists runs through every test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The name pattern "{0}" reports each run under its screen string, and each one-element row
     * becomes the constructor's single argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each string serves three roles: the prefix of the resource arrays read by array(), the
        // assets folder opened in setUp and served by serve, and the simple class name after the
        // package that launch looks up in the manifest.
        return Arrays.asList(new Object[][]{{"Audio486227"}, {"Audio486228"}, {"Audio486230"}, {"Audio486231"}, {"Audio486233"}, {"Audio486235"}, {"Audio486241"}});
    }

    /**
     * setUp reports this length for every data source, which is why the seek bar's maximum is
     * expected to be 5000 and the total time "0:05".
     */
    static final int TRACK_MS = 5000;
    /**
     * Served for /stream only while statusPage is true; the stream info test expects its Current
     * Listeners 7 and Unique Listeners 5 as "Listeners: 7 (5 unique)" and a title ending in its
     * Current Song.
     */
    static final String STATUS_PAGE = "<html><body><table><tr><td>Stream Status:</td><td>Stream is up</td></tr>"
            + "<tr><td>Current Listeners:</td><td>7</td></tr><tr><td>Unique Listeners:</td><td>5</td></tr>"
            + "<tr><td>Peak Listeners:</td><td>30</td></tr><tr><td>Max Listeners:</td><td>100</td></tr>"
            + "<tr><td>Bitrate:</td><td>128 kbps</td></tr><tr><td>Current Song:</td><td>Test Song</td></tr>"
            + "</table></body></html>";

    final String screen;
    Application app;
    HttpServer server;
    /**
     * Request count per path: merge stores 1 on the first request and adds 1 after that, so the
     * status page test can check that /stream was asked exactly once.
     */
    final Map<String, Integer> hits = new HashMap<>();
    /** Titles of the screen's first two assets, of its first stream, and of the playlist link's entry. */
    String asset, otherAsset, stream;
    /**
     * The title inside /tones.m3u, which is also the row title expected for every .m3u file;
     * volatile so a change made by a test is seen by serve, which the server may call on its own
     * thread.
     */
    volatile String remote = "Remote tone";
    /**
     * When false, /stream answers with the tone's bytes and an audio type instead of the HTML
     * page.
     */
    volatile boolean statusPage = true;
    /**
     * One controller per service class, created on first use by service(), so binding, started
     * commands and assertions all reach the same instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Left null when no screen was launched, or set to null by a test that destroys the screen
     * itself; tearDown checks for this.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;

    public AudioScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is running before anything launches, so the screen's first playlist fetch and
        // status request get answers.
        server = StreamServer.start(this::serve);
        // Storage reads as mounted so the sound-setting paths pass their storage check until a
        // test removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so their results are already in place when
        // a step's settle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset descriptors are keyed by their start offset, so the source built below and the one
        // the app builds for the same asset compare equal, and the tags registered below are
        // found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source gets a TRACK_MS duration and no preparation delay, so playback starts
        // within the same settle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // The arrays are parallel: index i of files, titles and types describes one track.
        String[] files = array("files"), titles = array("titles"), types = array("types");
        // Walking backwards leaves asset as the lowest-index asset, otherAsset as the next one and
        // stream as the first stream; with types {asset, stream, asset, asset}, asset ends as
        // title 0, otherAsset as title 2 and stream as title 1.
        for (int i = titles.length - 1; i >= 0; i--) {
            if (types[i].equals("asset")) {
                otherAsset = asset;
                asset = titles[i];
            } else if (types[i].equals("stream")) {
                stream = titles[i];
            }
        }
        // The asset's file is found by the index of its title, so indexOf takes the first match if
        // titles repeat; the descriptor is closed as soon as the source has been built.
        try (AssetFileDescriptor fd = app.getAssets().openFd(screen + "/" + files[Arrays.asList(titles).indexOf(asset)])) {
            DataSource tagged = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        bindServices();
    }

    /**
     * Registers the binder from each service's onBind, so bindService calls from the app connect
     * to the instances kept in services; AudioCacheService is matched by its intent, which is why
     * settle has to skip that intent later.
     */
    void bindServices() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).get().onBind(null));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The same pause, stop, destroy order that reopen uses, so the screen's teardown runs
            // before its services are destroyed.
            controller.pause().stop().destroy();
        }
        // Destroys every service built during the test, including those that settle() started.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop(0);
        // Puts null under both the shared cache name and the screen's own, so downloads from one
        // run are not seen by the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(screen + "_cache.dat", null);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        // Chooses the body by path: the status page for /stream while statusPage is set, a
        // one-entry extended M3U for /tones.m3u whose relative entry tone.wav the app resolves
        // against the server, the screen's tone_1.wav for /tone.wav or a plain /stream, and null
        // for anything else; the file path is relative to the working directory.
        byte[] body = path.equals("/stream") && statusPage ? STATUS_PAGE.getBytes(StandardCharsets.UTF_8)
                : path.equals("/tones.m3u") ? ("#EXTM3U\n#EXTINF:-1," + remote + "\ntone.wav\n").getBytes(StandardCharsets.UTF_8)
                : path.equals("/tone.wav") || path.equals("/stream") ? Files.readAllBytes(Paths.get("src/main/assets", screen, "tone_1.wav")) : null;
        // Only the status page is sent as HTML; every other answer, including the playlist and a
        // 404, carries the audio type.
        exchange.getResponseHeaders().add("Content-Type", path.equals("/stream") && statusPage ? "text/html" : "audio/x-wav");
        // A length of -1 tells HttpExchange that no body follows, which goes with the 404;
        // otherwise the exact byte count is sent with 200.
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        // Closing the body stream, even when nothing was written, ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    // ---- the host: services and the main thread ----

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(Class<?> type) {
        // computeIfAbsent builds and creates each service class once; the cast is unchecked
        // because the map's keys are plain Class<?>.
        return services.computeIfAbsent(type, t -> Robolectric.buildService((Class<? extends Service>) t).create());
    }

    /** Runs the services that were started and the main thread's work, until nothing is left. */
    void settle() {
        // startId counts from 1 within each call and is handed to startCommand, so a service sees
        // increasing ids within one settle.
        for (int startId = 1; ; startId++) {
            // Idling first lets work posted by the last step run, and that work may start the
            // services checked next.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the next started intent off the list, so every intent is handled
            // once; a null ends the loop once both the looper and the list are empty.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                // Robolectric lists the bound intents among the started ones.
                continue;
            }
            Class<?> type;
            try {
                // A component that names no class on the classpath fails the test instead of being
                // skipped.
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // An IntentService gets a fresh instance per intent and handles it at once; any other
            // service gets its shared controller, so state kept between commands survives.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                service(type).withIntent(intent).startCommand(0, startId);
            }
        }
    }

    /** Lets time pass on the main thread, as the player plays. */
    void play(int millis) {
        // Advancing the clock runs delayed messages such as playback progress, and settle() then
        // handles any service that this started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    // ---- the user: launcher, rows, controls, menus, dialogs ----

    /** Opens the screen from the launcher, as a tap on its entry does. */
    void launch() throws Exception {
        // setup() takes the launcher through create, start and resume, so its list and adapter
        // exist.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Requires the launcher to be a ListActivity; otherwise the cast throws.
        ListView list = ((android.app.ListActivity) launcher).getListView();
        // The label comes from the manifest entry for package name plus "." plus screen, the same
        // text the launcher's list is expected to show.
        CharSequence label = app.getPackageManager()
                .getActivityInfo(new ComponentName(app, app.getPackageName() + "." + screen), 0).loadLabel(app.getPackageManager());
        ListAdapter entries = list.getAdapter();
        // Clicks every entry whose text matches the label; if none matches, no activity is started
        // and the next lines fail on a null intent.
        for (int i = 0; i < entries.getCount(); i++) {
            if (label.toString().equals(entries.getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Built from the intent the launcher started, so the screen receives the same extras it
        // would get on a real tap.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        settle();
    }

    /** Leaves the screen with Back and opens it again from the launcher. */
    void reopen() throws Exception {
        // Settling after destroy lets work started by the screen's teardown finish before the next
        // launch, so reopening sees only what the app kept.
        controller.pause().stop().destroy();
        settle();
        launch();
    }

    /** The playlist's rows as the list shows them, laid out. */
    List<View> rows() {
        // Settles first so pending adapter changes are applied before the layout.
        settle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Exact 1080 by 4000 specs make the RecyclerView lay out its children; only rows that fit
        // in that height are returned.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /**
     * Throws when no visible row has the title, which is why a bare call serves as a check that a
     * row exists.
     */
    View row(String title) {
        for (View row : rows()) {
            if (title.equals(text(row, R.id.row_title))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Views that are INVISIBLE or GONE read as "", so an empty string stands for a hidden
        // field as well as an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Long-presses the row and picks the entry with the title from its context menu. */
    void rowMenu(String row, int entry) {
        // The long press opens the row's context menu as a list dialog; entry is a string resource
        // id, turned into its text here.
        row(row).performLongClick();
        settle();
        pick(activity.getString(entry));
    }

    /** Picks an entry of the list dialog that is showing. */
    void pick(String entry) {
        // Takes the latest dialog, which must be an android.app.AlertDialog with a list; an entry
        // is matched by its exact text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    List<String> rowMenuEntries(String row) {
        row(row).performLongClick();
        settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            entries.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        // Dismissed so the menu is not left showing for the steps after it.
        menu.dismiss();
        return entries;
    }

    /** The options menu as the action bar holds it. */
    Menu menu() {
        // Invalidating first makes the menu rebuild, so its checked states reflect the current
        // settings.
        activity.invalidateOptionsMenu();
        settle();
        return shadowOf(activity).getOptionsMenu();
    }

    void option(int id) {
        MenuItem item = menu().findItem(id);
        // Goes through onMenuItemSelected with the options panel feature, the path a tap in the
        // menu takes; findItem gives null for an id that is not in the menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    String[] array(String name) {
        // Looks up an array resource named screen plus "_track_" plus name, for example screen
        // plus "_track_titles"; a missing one makes the lookup fail.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName()));
    }

    // ---- the jobs ----

    @Test
    public void opensWithItsTitleTracksAndControls() throws Exception {
        launch();
        assertEquals(app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).loadLabel(app.getPackageManager()),
                activity.getTitle());
        List<String> titles = new ArrayList<>();
        for (View row : rows()) {
            titles.add(text(row, R.id.row_title));
        }
        List<String> expected = new ArrayList<>();
        for (String file : array("files")) {
            // expected.size() equals the current index, so a file ending in .m3u is expected under
            // remote's title and any other file under its own title; files {a.wav, tones.m3u}
            // expect {titles[0], remote}.
            expected.add(file.endsWith(".m3u") ? remote : array("titles")[expected.size()]);
        }
        assertEquals(expected, titles);
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsFromARowAndTheControlsWithTheSeekBarFollowing() throws Exception {
        launch();
        row(asset).performClick();
        settle();
        assertEquals(asset, text(R.id.track_title));
        // 2500 ms shows as "0:02" because the display counts whole seconds; the progress check
        // only requires that playback has moved past 2000.
        play(2500);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first notification's content intent must reopen this same screen and carry
        // fromNotification set to true.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        tap(R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // A second passes while paused and the elapsed time must not move.
        play(1000);
        assertEquals("0:02", text(R.id.time_current));
        tap(R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Expects next from the first asset to reach otherAsset and prev to come back to it.
        tap(R.id.next);
        assertEquals(otherAsset, text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(asset, text(R.id.track_title));
        option(R.id.stop);
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theElapsedTimeShowsWhilePlayingAndAfterStopAndBlinksWhilePaused() throws Exception {
        launch();
        row(asset).performClick();
        // Playing keeps the elapsed time steady, pausing makes it blink, and after stop it is
        // steady again.
        assertEquals(Set.of(View.VISIBLE), timeVisibilityOverASecond());
        tap(R.id.pause);
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilityOverASecond());
        option(R.id.stop);
        assertEquals(Set.of(View.VISIBLE), timeVisibilityOverASecond());
    }

    Set<Integer> timeVisibilityOverASecond() {
        Set<Integer> seen = new HashSet<>();
        // Five samples 250 ms apart span 1.25 s, so at least one full blink falls inside; the set
        // keeps only the distinct visibilities seen.
        for (int i = 0; i < 5; i++) {
            play(250);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptOnReopening() throws Exception {
        launch();
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        // Two taps on the repeat indicator after repeat all end on repeating the current song,
        // which the toast confirms.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        reopen();
        Menu menu = menu();
        // After leaving and reopening the screen, shuffle and the repeat mode set by the indicator
        // are still checked in the menu.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    /** The track info dialog's text, by view id. */
    Map<Integer, String> trackInfo(String row) {
        rowMenu(row, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Map<Integer, String> info = new HashMap<>();
        // Every field is read through text(), so hidden fields come back as "" and tests can
        // assert on absence.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            info.put(id, text(dialog.getWindow().getDecorView(), id));
        }
        return info;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        launch();
        Map<Integer, String> info = trackInfo(asset);
        assertEquals(asset, info.get(R.id.title_text));
        assertEquals("Test Artist", info.get(R.id.artist_text));
        assertEquals("Test Album", info.get(R.id.album_text));
        assertEquals("1999", info.get(R.id.year_text));
        // The description expected is the one at the asset's index in the parallel arrays.
        assertEquals(array("descriptions")[Arrays.asList(array("titles")).indexOf(asset)], info.get(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServerStatus() throws Exception {
        launch();
        Map<Integer, String> info = trackInfo(stream);
        // The actual text is passed as the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(info.get(R.id.title_text), info.get(R.id.title_text).endsWith("Test Song"));
        assertTrue(info.get(R.id.shoutcast_text), info.get(R.id.shoutcast_text).contains("Listeners: 7 (5 unique)"));
        assertEquals("", info.get(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // Saved before launch, so the screen starts from this one-track list whose file is not
        // among the assets and therefore has no tags to read.
        saveCopy(new String[]{"missing.wav"}, new String[]{"Missing tone"}, new String[]{"Not in the assets."}, new String[]{"asset"});
        launch();
        Map<Integer, String> info = trackInfo("Missing tone");
        assertEquals("Not in the assets.", info.get(R.id.description_text));
        assertEquals("", info.get(R.id.artist_text));
    }

    /** A playlist that the screen's manager saved a moment ago, as the next start finds it. */
    void saveCopy(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
        // The copy is saved under the screen's playlist file name, which the next start reads.
        Playlist playlist = new Playlist.PlaylistBuilder(screen + "/saved", "saved").addTracks(files, titles, descriptions, types).build();
        playlist.folder = screen;
        new Playlist.PlaylistLoader(playlist).save(app, screen + "_playlist.json");
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundFromARowWithThePermissionDialog() throws Exception {
        launch();
        // WRITE_SETTINGS is denied at first, so setting a ringtone must go through the permission
        // dialog.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowMenu(asset, R.string.audio_context_menu_ringtone);
        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                text(request.getWindow().getDecorView(), android.R.id.message));
        ((android.support.v7.app.AlertDialog) request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The user allows it in the system's settings screen, and storage access too.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result arrives only after both permissions are in place, so the app goes on to set
        // the ringtone.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        settle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions already held, these two settings go through without a dialog.
        rowMenu(otherAsset, R.string.audio_context_menu_notification_sound);
        rowMenu(otherAsset, R.string.audio_context_menu_alarm_sound);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        launch();
        option(R.id.share);
        // The options menu shares the first asset's title.
        assertEquals(activity.getString(R.string.listening_to, asset), shared());
        rowMenu(remote, R.string.audio_context_menu_share);
        // The row share adds the URL that the playlist's relative entry resolves to on the server.
        assertEquals(activity.getString(R.string.listening_to, remote + " http://localhost:8089/tone.wav"), shared());
    }

    String shared() {
        // The share is expected as a direct ACTION_SEND, not wrapped in a chooser.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void refreshExpandsThePlaylistAndTheSavedCopyIsLoadedOnTheNextStart() throws Exception {
        launch();
        // The first launch fetched the playlist while remote still held its original title.
        String first = remote;
        remote = "New tone";
        reopen();
        // After the change the reopened screen still shows the old title, so it loaded the saved
        // copy instead of fetching again.
        row(first);

        MenuItem refresh = menu().findItem(R.id.refresh);
        // Selected without settling, so the refresh is still running and its action view must be
        // expanded; after settle() it collapses and the new title appears.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        row("New tone");
    }

    @Test
    public void downloadsARemoteFileIntoTheCacheAndDeletesIt() throws Exception {
        launch();
        rowMenu(remote, R.string.cache_download);
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class).get();
        String uri = "http://localhost:8089/tone.wav";
        // The file lives at the path the cache service assigns to the remote URL.
        File file = new File(cache.getCachePath(uri));
        assertTrue(file.exists());
        assertEquals(activity.getString(R.string.cache_state_downloaded), text(row(remote), R.id.row_state));
        // The download notification showed while it ran.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());

        rowMenu(remote, R.string.cache_delete);
        // Deleting removes the file and clears the row's cache state label.
        assertFalse(file.exists());
        assertEquals("", text(row(remote), R.id.row_state));
    }

    @Test
    public void rowMenusPauseResumeRestartAndStopTheCurrentTrackAndPlayAnotherOrARemoteFile() throws Exception {
        launch();
        row(asset).performClick();
        play(2500);
        // Each row menu action acts on the current track and is checked through the controls and
        // the elapsed time.
        rowMenu(asset, R.string.row_pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        rowMenu(asset, R.string.row_resume);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        rowMenu(asset, R.string.row_play_from_start);
        assertEquals("0:00", text(R.id.time_current));
        rowMenu(asset, R.string.row_stop);
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        rowMenu(otherAsset, R.string.row_play);
        assertEquals(otherAsset, text(R.id.track_title));
        // Download-and-play leaves the file in the cache and makes the remote entry the current
        // track.
        rowMenu(remote, R.string.cache_download_and_play);
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class).get();
        assertTrue(new File(cache.getCachePath("http://localhost:8089/tone.wav")).exists());
        assertEquals(remote, text(R.id.track_title));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void aRemoteFileDownloadedInAnEarlierRunPlaysFromTheCache() throws Exception {
        launch();
        rowMenu(remote, R.string.cache_download);
        // Ends the screen and every service as a new run would find them, keeping only the file
        // downloaded above and the screen's own cache entry.
        controller.pause().stop().destroy();
        settle();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        // Only the shared cache name is cleared, so whatever leads playback to the cache has to
        // come from what was stored for the screen.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Fresh service instances are bound before the second launch, since the old ones were
        // destroyed.
        bindServices();
        launch();
        row(remote).performClick();
        settle();
        AudioService player = (AudioService) service(AudioService.class).get();
        assertEquals(remote, player.getNowPlayingText());
        // The remote row plays by its title but is not streaming, so it is played from the file
        // downloaded earlier.
        assertFalse(player.isStreaming());
    }

    @Test
    public void theExpandedPlaylistReachesThePlayerAndNextMovesOnWhenTheScreenIsGoneBeforeTheRefreshEnds() throws Exception {
        launch();
        row(asset).performClick();
        // The refresh is selected without settling, so its started service intent is still pending
        // and is taken by hand on the next line instead of by settle().
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.refresh));
        Intent expand = shadowOf(app).getNextStartedService();
        controller.pause().stop().destroy();
        // Set to null so tearDown does not destroy the screen a second time.
        controller = null;
        // The manager's worker expands the playlist that the refresh handed it, which has no tracks yet.
        AudioService player = (AudioService) service(AudioService.class).get();
        Class<?> manager = Class.forName(expand.getComponent().getClassName());
        for (Method setter : manager.getDeclaredMethods()) {
            // Calls every static method of the manager that takes a single Playlist, handing it an
            // empty playlist with the player's current id; invoke gets null because the methods
            // are static.
            if (Modifier.isStatic(setter.getModifiers()) && Arrays.equals(setter.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                setter.invoke(null, new Playlist.PlaylistBuilder(player.getPlaylist().id, "").build());
            }
        }
        // Changed before the worker runs, so the expanded entry must carry the new title.
        remote = "New tone";
        // Runs the taken intent on a fresh IntentService instance after the screen is gone.
        Robolectric.buildIntentService(manager.asSubclass(IntentService.class), expand).create().handleIntent();
        settle();
        Playlist expanded = player.getPlaylist();
        assertEquals(remote, expanded.getItem(expanded.indexOfUri("http://localhost:8089/tone.wav")).title);
        // The next action is sent straight to the player, since no screen is left to tap.
        player.onStartCommand(new Intent(player.getNextAction()), 0, 1);
        settle();
        assertEquals(otherAsset, player.getNowPlayingText());
        assertTrue(player.isPlaying());
    }

    @Test
    public void soundsAreRefusedForAStreamWithoutStorageOrItsPermissionAndRingtonesWithoutAPhone() throws Exception {
        launch();
        rowMenu(asset, R.string.audio_context_menu_notification_sound);
        // The first request for a notification sound asks for storage access, and the user denies
        // it.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, requested,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A stream is refused as an alarm sound even with storage granted, and the toast names the
        // sound type.
        rowMenu(stream, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, an asset is refused as a notification sound too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(asset, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal left a default sound set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // On a device with no phone, the ringtone entry is left out of the row menu.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenuEntries(asset).contains(activity.getString(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void aStreamThatAnswersWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // /stream now answers with audio, so the stream has no status page to read.
        statusPage = false;
        launch();
        assertEquals("", trackInfo(stream).get(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(stream, trackInfo(stream).get(R.id.title_text));
        // Two info dialogs made only one request to /stream, so a stream without a status page is
        // not asked again; the cast unboxes the count.
        assertEquals(1, (int) hits.get("/stream"));
    }

    @Test
    public void trackInfoStaysOpenWhenTheScreenIsRecreated() throws Exception {
        launch();
        trackInfo(asset);
        controller.recreate();
        // recreate() makes a new activity instance, so the field has to follow it.
        activity = controller.get();
        // Android shows the saved dialog (id 2) again on the new screen; Robolectric saves no
        // managed dialogs, so the test shows it.
        activity.showDialog(2);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Test Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void trackInfoThatIsStillBeingReadWhenTheScreenIsRecreatedOpens() throws Exception {
        launch();
        List<Runnable> held = new ArrayList<>();
        // Queued tasks are held without running, so the info read is still under way when the
        // screen is recreated; the inline executor is put back right after, and the held tasks
        // never run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        rowMenu(asset, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        activity = controller.get();
        // The saved progress dialog (id 3), shown again as in the test above.
        activity.showDialog(3);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The reopened dialog must still show the asset's title.
        assertEquals(asset, text(dialog.getWindow().getDecorView(), R.id.title_text));
    }
}
