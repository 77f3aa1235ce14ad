/*
 * Runs the shared checks from AudioScreenTest over the screens Audio486245 and Audio486247. The
 * parameterized runner makes one instance per row of screens(), and each instance builds an
 * AudioScreenTest for its screen name. setUp, tearDown and every shared test are forwarded to that
 * object. Two checks of this class's own reach into its fields: one for the row menu and one for
 * the error toast.
 */
package com.Tortera.rinto;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens that play and show track info but have no shuffle and repeat modes, ringtone,
 * share or cache: AudioScreenTest's jobs that they have, run over each of them as it runs them,
 * and the error toast of track info, which it doesn't hold.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlainAudioScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each inner array is the constructor's argument list. "{0}" names each run after its
        // screen.
        return Arrays.asList(new Object[][]{{"Audio486245"}, {"Audio486247"}});
    }

    /**
     * All screen state lives here. The tests below read and replace its activity and controller
     * fields directly.
     */
    final AudioScreenTest jobs;

    public PlainAudioScreenTest(String screen) {
        jobs = new AudioScreenTest(screen);
    }

    @Before
    public void setUp() throws Exception {
        // JUnit calls only this class's annotated methods, so AudioScreenTest's own setup and
        // teardown run only through these forwards.
        jobs.setUp();
    }

    @After
    public void tearDown() {
        jobs.tearDown();
    }

    @Test
    public void opensWithItsTitleTracksAndControls() throws Exception {
        jobs.opensWithItsTitleTracksAndControls();
    }

    @Test
    public void playsFromARowAndTheControlsWithTheSeekBarFollowing() throws Exception {
        jobs.playsFromARowAndTheControlsWithTheSeekBarFollowing();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        jobs.trackInfoOfAnAssetShowsItsTags();
    }

    @Test
    public void trackInfoOfAStreamShowsItsServerStatus() throws Exception {
        jobs.trackInfoOfAStreamShowsItsServerStatus();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        jobs.trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription();
    }

    @Test
    public void aStreamThatAnswersWithoutAStatusPageIsNotAskedAgain() throws Exception {
        jobs.aStreamThatAnswersWithoutAStatusPageIsNotAskedAgain();
    }

    @Test
    public void trackInfoStaysOpenWhenTheScreenIsRecreated() throws Exception {
        jobs.trackInfoStaysOpenWhenTheScreenIsRecreated();
    }

    @Test
    public void refreshExpandsThePlaylistAndTheSavedCopyIsLoadedOnTheNextStart() throws Exception {
        jobs.refreshExpandsThePlaylistAndTheSavedCopyIsLoadedOnTheNextStart();
    }

    @Test
    public void rowsOfferOnlyTrackInfo() throws Exception {
        jobs.launch();
        // Both the asset row and the remote row must offer the track-info entry and nothing else.
        for (String row : new String[]{jobs.asset, jobs.remote}) {
            assertEquals(Arrays.asList(jobs.activity.getString(R.string.audio_context_menu_track_info)), jobs.rowMenuEntries(row));
        }
    }

    /**
     * The screen is made again while a stream's status page is still being read: the progress
     * dialog that Android restores has no track left and ends in the error toast. Robolectric
     * keeps no managed dialogs across the new screen, so the test shows it again as Android does.
     */
    @Test
    public void trackInfoCutOffByANewScreenEndsInTheErrorToast() throws Exception {
        jobs.launch();
        List<Runnable> fetches = new ArrayList<>();
        // Background tasks are captured here and never run, so the status-page read stays pending
        // while the screen is rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        jobs.rowMenu(jobs.stream, R.string.audio_context_menu_track_info);
        // Exactly one background read was queued by the track-info request.
        assertEquals(1, fetches.size());

        Bundle state = new Bundle();
        // State is saved before the old screen goes through pause, stop and destroy, the same
        // order Android uses.
        jobs.controller.saveInstanceState(state).pause().stop().destroy();
        // The new screen uses the same intent and is restored from the saved bundle. Both fields
        // are replaced so later jobs calls act on the new screen.
        jobs.controller = Robolectric.buildActivity(jobs.activity.getClass(), jobs.activity.getIntent()).setup(state);
        jobs.activity = jobs.controller.get();
        jobs.activity.showDialog(3);
        // The captured read never runs, so the toast checked here comes from the restored dialog
        // on the new screen.
        jobs.settle();
        assertEquals(jobs.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
