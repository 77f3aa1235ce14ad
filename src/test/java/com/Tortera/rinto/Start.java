/*
 * Starts the launcher under Robolectric and prints every visible text or content description in
 * its view tree. With a screen name it clicks each list row in turn, takes the activity that the
 * click started, and for the first row whose title or class name matches, runs that screen through
 * AudioScreenTest's setUp, launch, rows and tearDown, then prints it.
 */
package com.Tortera.rinto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: opens the launcher and prints what it shows; with
 * -Dscreen=NAME (a title or a class name) it taps that screen and prints the screen instead.
 * Run: mvn -q test -Dtest=Start [-Dscreen=Audio486227]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();
        print(launcher);
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return;
        }
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            String title = String.valueOf(list.getItemAtPosition(i));
            list.performItemClick(list.getChildAt(i), i, i);
            // getNextStartedActivity removes the intent it returns, so each click is read once;
            // substring(1) drops the leading dot of a short class name inside the app's package.
            String name = shadowOf(launcher).getNextStartedActivity().getComponent().getShortClassName().substring(1);
            if (title.equals(screen) || name.equals(screen)) {
                // The screen tests' host runs the services, decodes the sounds and serves the streams.
                AudioScreenTest host = new AudioScreenTest(name);
                // setUp must run before launch, and tearDown runs in finally so the host is
                // cleaned up even when launch or rows throws.
                host.setUp();
                try {
                    host.launch();
                    host.rows();
                    print(host.activity);
                } finally {
                    host.tearDown();
                }
                return;
            }
        }
        System.out.println("No screen named " + screen);
    }

    private static void print(Activity activity) {
        // Idling first runs work posted to the main thread, so the printed tree shows its results.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView());
        System.out.println();
    }

    /**
     * A hidden view is skipped along with its whole subtree; a TextView with text prints that
     * text, otherwise a content description prints in brackets, and children are visited after
     * their parent.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
