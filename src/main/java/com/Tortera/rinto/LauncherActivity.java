/*
 * Collects this package's activities whose class names start with the package name plus ".Audio"
 * and shows their manifest labels. The chosen one is started by its class name.
 */
package com.Tortera.rinto;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The start: lists the audio screens of the manifest by their titles and opens the one tapped. */
public class LauncherActivity extends ListActivity {

    /**
     * Filled in step with the adapter's titles, so one list position indexes both.
     */
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.startsWith(getPackageName() + ".Audio")) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry for the app's own package becomes an unchecked crash rather than an
            // empty list.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
