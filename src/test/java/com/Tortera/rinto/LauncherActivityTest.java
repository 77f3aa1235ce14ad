/*
 * Checks that the launcher lists one row per screen id, in order, each titled by its
 * "Audio<id>_activity_title" string resource, and that tapping a row starts that screen's
 * activity.
 */
package com.Tortera.rinto;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsEveryScreenAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(String.valueOf(list.getItemAtPosition(i)));
        }
        String[] ids = {"486227", "486228", "486230", "486231", "486233", "486235", "486241", "486245", "486247"};
        assertEquals(ids.length, titles.size());
        for (int i = 0; i < ids.length; i++) {
            // The resource is looked up by name at run time. For example, id 486230 gives
            // "Audio486230_activity_title".
            assertEquals(launcher.getString(launcher.getResources().getIdentifier(
                    "Audio" + ids[i] + "_activity_title", "string", launcher.getPackageName())), titles.get(i));
        }

        // Position 2 is the third id, 486230, so the started class must be Audio486230.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.Tortera.rinto.Audio486230", started.getComponent().getClassName());
    }
}
