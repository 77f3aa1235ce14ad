/*
 * Abstract base for the app's screens that fixes the order of setup. onCreate has the subclass set
 * its layout, then shows or hides the support action bar and turns on Up from isParentReachable().
 * onPostCreate gives the subclass -1 toolbar colours and schedules the delayed ad hook. Up is
 * handled here for every screen, using getParentClassNamesArray() and isDetailActivity().
 */
package com.Tortera.rinto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, its toolbar title and Up button, hands the
 * toolbar colours to the screen and gives it the delayed ad hook.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached with Up: it can when the screen names a
     * parent class.
     */
    public static class ParentChecker {
        public boolean isReachable(Context context, String theme) {
            // Any context that is not an AndromoActivity counts as unreachable, as does one whose
            // array is null or empty; the theme argument is not read.
            String[] parents = context instanceof AndromoActivity
                    ? ((AndromoActivity) context).getParentClassNamesArray() : null;
            return parents != null && parents.length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With the toolbar off, the bar is hidden whatever isParentReachable() says; when
            // there is no action bar, both steps are skipped.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1: no swatch colour, the screen takes its colours from the toolbar theme.
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view defers onDelayedAdLoad to a later pass of the main thread's
        // queue, after creation has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The inflater and flag are not used; subclasses inflate the menu first and then call this to
     * get the platform's result.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up returns to the first parent screen; a detail screen just closes. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        String[] parents = getParentClassNamesArray();
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the first parent to the top and
        // closes the screens above it; finish runs whether or not a parent was started.
        if (!isDetailActivity() && parents != null && parents.length > 0) {
            startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int selectedColor);

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
