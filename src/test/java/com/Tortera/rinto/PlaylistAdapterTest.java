/*
 * Builds a RecyclerView over a two-track playlist with PlaylistAdapter and lays it out by hand, so
 * rows exist without an activity. The test class is itself the adapter's click and context-menu
 * listener. It records each call as a string, so a test can check both the order of calls and the
 * row index each one received.
 */
package com.Tortera.rinto;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Entries look like "click 1" or "menu 0", in call order.
     */
    private final List<String> calls = new ArrayList<>();
    private Context context;
    private Playlist playlist;
    private RecyclerView list;

    @Override
    public void onItemClick(int index) {
        calls.add("click " + index);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        calls.add("menu " + index);
    }

    @Before
    public void showList() {
        // The application is wrapped in AppTheme so the row layout inflates with that theme's
        // attributes.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The second track's description is empty, which the first test relies on to see the
        // description hidden.
        playlist = new Playlist.PlaylistBuilder("Audio486227/list", "list").addTracks(
                new String[]{"Audio486227/tone_1.wav", "Audio486227/tone_2.wav"},
                new String[]{"One", "Two"}, new String[]{"First tone", ""}, new String[]{"asset", "asset"}).build();
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new PlaylistAdapter(context, this, this, playlist, R.layout.audio_list_row_audio486227));
        layOut();
    }

    /**
     * RecyclerView creates child rows only after measure and layout. 480 by 800 pixels, exact,
     * leaves room for both rows.
     */
    private void layOut() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private TextView text(int row, int id) {
        // Child index equals playlist position only while every row fits on screen, as it does
        // here.
        return list.getChildAt(row).findViewById(id);
    }

    @Test
    public void rowsShowTheirTrackAndOnlyTheCurrentTrackOfAPlayingPlayerIsMarked() {
        assertEquals(2, list.getChildCount());
        assertEquals("One", text(0, R.id.row_title).getText().toString());
        assertEquals("First tone", text(0, R.id.row_description).getText().toString());
        // An empty description hides the view (GONE) rather than showing blank text.
        assertEquals(View.GONE, text(1, R.id.row_description).getVisibility());

        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Playing;
        // Changing the playlist does not update rows by itself. Notifying and laying out again
        // rebinds them.
        list.getAdapter().notifyDataSetChanged();
        layOut();
        assertEquals("Playing", text(1, R.id.row_state).getText().toString());
        // Only the current index shows the player state. Other rows hide it.
        assertEquals(View.GONE, text(0, R.id.row_state).getVisibility());

        playlist.playerState = AudioService.PlayerState.Stopped;
        list.getAdapter().notifyDataSetChanged();
        layOut();
        // With the player stopped, even the current row hides its state.
        assertEquals(View.GONE, text(1, R.id.row_state).getVisibility());
    }

    @Test
    public void aTapAndAContextMenuReachTheScreenWithTheRowsIndex() {
        list.getChildAt(1).performClick();
        // Building a context menu on the row calls the adapter's menu hook, which passes on row
        // 0's index.
        list.getChildAt(0).createContextMenu(new ContextMenuBuilder(context));
        assertEquals(List.of("click 1", "menu 0"), calls);
    }
}
