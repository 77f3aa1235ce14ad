/*
 * Drives one audio screen: it gets its playlist from the playlist manager's load-or-expand
 * broadcasts or builds it straight from resources, binds AudioService between onStart and onStop,
 * and keeps the controls in step with the player. The playlist, the bound service and
 * isPlayingCurrentPlaylist are the shared state: service broadcasts, seek drags and previous or
 * next clicks reach the player only while it holds this screen's playlist. Track info runs in a
 * fixed order: the context menu stores pendingTrackInfoItem and shows the progress dialog,
 * onPrepareDialog starts a fetch kept in infoTask, and its listener or showTrackInfo fills the
 * trackInfo fields and shows DIALOG_TRACK_INFO.
 */
package com.Tortera.rinto;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen: its playlist, which its playlist manager loads from a saved copy or expands
 * from the arrays, played through AudioService with the music controls; a row's context menu
 * opens the track's info through the helper classes Audio486247ResultListener,
 * Audio486247InfoListener, Audio486247ShowInfoTask and Audio486247ErrorTask.
 */
public class Audio486247 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The saved copy's name, sent to the manager both when loading and when saving after an
     * expansion.
     */
    private static final String PLAYLIST_FILE = "Audio486247_playlist.json";
    /**
     * Set as the path of every playlist this screen builds, whether directly or for expansion.
     */
    private static final String PLAYLIST_PATH = "Audio486247/playlist_486247";
    /** A saved copy of the playlist is loaded while it is younger than a day. */
    private static final long MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Ids of the activity's managed dialogs: onCreateDialog builds them, and onPrepareDialog fills
     * them on every showDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable is its only
     * user here.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // The track info dialog's content, as the helpers fill it.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set just before DIALOG_TRACK_INFO is shown and cleared by its OK and cancel handlers;
     * onPrepareDialog fills the dialog only while it is true, and it survives recreation through
     * the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Restored after layout when the dialog is filled; it is read from the live scroll view on
     * save, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /** The URL of the last stream whose status page could not be read; it is not fetched again. */
    volatile String lastBadHtml;
    /**
     * The running fetch, held so onDestroy and the progress dialog's cancel can stop it; null when
     * no fetch runs.
     */
    TrackInfoTask infoTask;
    /**
     * The track chosen in the context menu, read by onPrepareDialog to pick the fetch. It is not
     * saved in the bundle, so after recreation it is null and the fetch ends in the error task.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Set only in onCreateDialog; onPrepareDialog and showSection assume DIALOG_TRACK_INFO has
     * been created before they use it.
     */
    private View trackInfoView;

    /**
     * Null until a manager broadcast delivers it when the playlist is expandable; it may be
     * swapped for the service's own copy in onServiceConnected.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Null before the connection arrives, after a disconnect and after onStop, which makes
     * isPlayingCurrentPlaylist false.
     */
    private AudioService audioService;
    /**
     * The result of bindService, so onStart never binds twice and onStop unbinds only a connection
     * that was made.
     */
    private boolean serviceBound;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that began before the options menu existed, so onCreateOptionsMenu can
     * expand the item late.
     */
    private boolean progressRunning;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Built with the activity, so it posts to the main thread's looper; showTrackInfo relies on
     * this to reach the UI from other threads.
     */
    private final Handler uiHandler = new Handler();

    /** Moves the seek bar and the time once a second while the service plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain stops on its own once the service leaves this playlist or stops playing,
            // because it re-posts only while both hold.
            if (isPlayingCurrentPlaylist()) {
                // A negative position is shown as 0:00.
                int position = Math.max(audioService.getPosition(), 0);
                seekBar.setProgress(position);
                setText(R.id.time_current, TimeFormat.format(position));
                if (audioService.isPlaying()) {
                    uiHandler.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * A service without a playlist takes this screen's; a service that holds the same playlist
     * lends its copy, which knows the track that plays.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference may yield null, which the next check covers by skipping the hand-off.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    // The adapter must show the service's copy so its current row matches the
                    // track that plays.
                    refreshAdapter();
                }
            }
            // Runs even without a playlist, so a service that plays another screen's playlist
            // leaves these controls idle.
            updatePlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** Follows the player, while it plays this screen's playlist. */
    class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from a service that plays another playlist are dropped, so they never
            // move this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ("com.Tortera.rinto.broadcast.STATE_CHANGED".equals(action)) {
                updatePlaybackUi();
            } else if ("com.Tortera.rinto.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as 0, which sets the bar to the start.
                int position = intent.getIntExtra("com.Tortera.rinto.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setText(R.id.time_current, TimeFormat.format(position));
            } else if ("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Tortera.rinto.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string instead of a blank title.
                setText(R.id.track_title, text == null || text.isEmpty() ? getString(R.string.no_track) : text);
            } else if ("com.Tortera.rinto.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.Tortera.rinto.extra.ERROR_MESSAGE");
                if (message != null) {
                    setText(R.id.track_title, message);
                }
            }
        }
    }

    /** A saved copy that is missing or stale is replaced by expanding the arrays. */
    class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action names are built from the manager's prefix, matching the filter registered
            // in onStart.
            String prefix = Audio486247_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action)) {
                takePlaylist(Audio486247_PlaylistManager.getLoadedPlaylist());
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // A failed load starts the expansion, which reports back later as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
                takePlaylist(Audio486247_PlaylistManager.getLoadedPlaylist());
                hideRefreshAction();
            } else if ((prefix + "ERROR").equals(action)) {
                String status = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS");
                // Only an expansion failure stops the refresh progress; other statuses leave the
                // menu item as it is.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    hideRefreshAction();
                }
            }
        }
    }

    /**
     * The order matters: the controls and the recycler must exist before a saved state or a
     * synchronous build refreshes the adapter.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio486247_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        viewStub.setLayoutResource(R.layout.music_controls);
        // The inflated layout gets no id of its own, so its views are found by their own ids
        // below.
        viewStub.setInflatedId(View.NO_ID);
        viewStub.inflate();
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen has no shuffle or repeat modes.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                // Only the user's drags seek, so the updater's and receiver's setProgress calls
                // never loop back into seekTo; a drag while another playlist plays does nothing.
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(position);
                    setText(R.id.time_current, TimeFormat.format(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The dialog fields and lastBadHtml come back from a recreated screen; the pending item
        // and the running task do not.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastHtml");
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY");
        }

        // Decides for the screen's life whether the playlist goes through the manager and whether
        // the refresh item is offered.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio486247_track_types, R.array.Audio486247_track_files);
        // A manager that is already loading or expanding gets no new request; its pending
        // broadcast brings the playlist.
        if (Audio486247_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager's pending broadcast brings the playlist.
            if (Audio486247_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else if (playlistExpandable) {
            // The manager loads the saved copy only while it is younger than MAX_AGE_MILLIS, else
            // it reports PLAYLIST_NOT_LOADED.
            Intent loadIntent = new Intent(Audio486247_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio486247_PlaylistManager.class);
            loadIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            loadIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLIS);
            startService(loadIntent);
        } else {
            // A playlist that cannot be expanded is built at once from the arrays, with no manager
            // or broadcast.
            Playlist.PlaylistBuilder builder = newPlaylistBuilder().withResources(this, R.array.Audio486247_track_files,
                    R.array.Audio486247_track_titles, R.array.Audio486247_track_descriptions, R.array.Audio486247_track_types);
            playlist = builder.build();
            refreshAdapter();
        }
        // The volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The binding lasts from onStart to onStop; BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound) {
            serviceBound = bindService(new Intent("com.Tortera.rinto.audio.action.START", null, this, AudioService.class),
                    serviceConnection, BIND_AUTO_CREATE);
        }
        // New receivers each time, matching the unregister calls in onStop.
        audioServiceReceiver = new AudioServiceReceiver();
        IntentFilter filter = new IntentFilter("com.Tortera.rinto.broadcast.STATE_CHANGED");
        filter.addAction("com.Tortera.rinto.broadcast.POSITION_CHANGED");
        filter.addAction("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.Tortera.rinto.broadcast.ERROR");
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        String prefix = Audio486247_PlaylistManager.getActionPrefix() + "broadcast.";
        filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // Until the connection arrives audioService is null here, so this first pass shows the
        // idle controls.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Clearing the service makes every later broadcast or click treat the player as not
            // playing this playlist.
            audioService = null;
        }
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        // Stops the once-a-second updater, so it does not run while the screen is stopped.
        uiHandler.removeCallbacks(progressUpdater);
    }

    /** A fetch that is still running ends with the screen; its progress dialog is not kept. */
    @Override
    protected void onDestroy() {
        // Cancelling with true also interrupts a fetch that is already running, so no listener
        // fires on a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the view only while the dialog shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastHtml", lastBadHtml);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Both the direct build and the expansion start from here, so both kinds of playlist carry the
     * same path, source and owner class.
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClass = getClass().getName();
        return builder;
    }

    /** The manager expands the arrays into the playlist it is handed, and saves the result. */
    private void expandPlaylist() {
        // Stored before startService, so the manager finds the playlist when it handles the EXPAND
        // intent.
        Audio486247_PlaylistManager.setLoadedPlaylist(newPlaylistBuilder().build());
        Intent expandIntent = new Intent(Audio486247_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio486247_PlaylistManager.class);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486247_track_files);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486247_track_titles);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486247_track_descriptions);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486247_track_types);
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The expanded result is written under PLAYLIST_FILE, so the next load can use it for a
        // day.
        expandIntent.putExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh item's progress runs until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshAction();
    }

    /**
     * A loaded or expanded playlist replaces the screen's. A service that plays the same playlist
     * goes on with the new copy, at the track that plays.
     */
    private void takePlaylist(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        playlist = loaded;
        // A service that plays another screen's playlist is left alone; one with none or the same
        // one takes the new copy.
        if (audioService != null && (audioService.getPlaylist() == null || loaded.isSamePlaylist(audioService.getPlaylist()))) {
            AudioItem current = audioService.getCurrentItem();
            // With no current item the index is -1, which isValidIndex rejects, so the loaded copy
            // keeps its own index.
            int index = current != null ? loaded.indexOf(current) : -1;
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            // The player state goes with it, so the service's state stays the same across the
            // swap.
            loaded.playerState = audioService.getPlayerState();
            audioService.setPlaylist(loaded);
        }
        refreshAdapter();
        updatePlaybackUi();
    }

    private void refreshAdapter() {
        // The first call creates the adapter; later calls only hand the existing one the new
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio486247, false));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The gate for all player-driven updates: a service must be bound and hold the same
        // playlist as this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        // A view that is not in the layout is skipped rather than failing.
        if (view != null) {
            view.setText(text);
        }
    }

    /** Shows the player's track, time and state when it plays this playlist, else the idle controls. */
    private void updatePlaybackUi() {
        boolean current = isPlayingCurrentPlaylist();
        // Playing means neither stopped nor paused, which chooses between the play and pause
        // buttons.
        boolean playing = current && !audioService.isStopped() && !audioService.isPaused();
        // The updater is removed before it may be posted again, so only one chain ever runs.
        uiHandler.removeCallbacks(progressUpdater);
        seekBar.setEnabled(current && audioService.hasTrack());
        // Without a track the bar and both times are reset to zero, so a stale track's values
        // never show.
        if (current && audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            seekBar.setProgress(audioService.getPosition());
            setText(R.id.time_current, TimeFormat.format(audioService.getPosition()));
            setText(R.id.time_total, TimeFormat.format(audioService.getDuration()));
        } else {
            seekBar.setProgress(0);
            setText(R.id.time_current, "0:00");
            setText(R.id.time_total, "0:00");
        }
        String nowPlaying = current ? audioService.getNowPlayingText() : "";
        setText(R.id.track_title, nowPlaying.isEmpty() ? getString(R.string.no_track) : nowPlaying);
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // The updater is started only while the service plays; a pause leaves the bar where it is.
        if (current && audioService.isPlaying()) {
            uiHandler.postDelayed(progressUpdater, 1000L);
        }
        // The rows are redrawn so the highlighted track follows the player.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** Hands the playlist to the service and plays the track. */
    private void playTrack(int index) {
        // Nothing plays before the playlist or the service exists, or for an index outside the
        // playlist.
        if (playlist == null || !playlist.isValidIndex(index) || audioService == null) {
            return;
        }
        // The index is set before the hand-off, so the service's playlist already points at the
        // chosen track.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.setAutoStart(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        // The index also travels in the intent for the service's play action.
        playIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", index);
        startService(playIntent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Play resumes the current track, or starts at track 0 when the playlist has no valid
            // current index, as on a fresh list.
            playTrack(playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
        } else if (audioService == null) {
            return;
        } else if (id == R.id.pause) {
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (id == R.id.prev || id == R.id.next) {
            // Without this playlist playing, previous and next only move the list's cursor.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction(),
                        null, this, AudioService.class));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                // Redraws the rows so the moved cursor shows at once.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        playTrack(index);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // This screen offers no share, jump to current, shuffle or repeat, so those items are
        // removed.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        // Only an expandable playlist can be refreshed.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed expands its item now.
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Refresh always expands the arrays again, even when a saved copy is fresh.
            expandPlaylist();
            return true;
        }
        if (id == R.id.stop) {
            // Stop goes straight to the service, whichever playlist it plays.
            startService(new Intent("com.Tortera.rinto.audio.action.STOP", null, this, AudioService.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The refresh item shows its progress once the menu holds it. */
    private void showRefreshAction() {
        // True only when the menu item is missing, so the expansion is shown once the menu is
        // built.
        progressRunning = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case, so a menu built later does not show a finished refresh.
        progressRunning = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // A row outside the playlist gets no menu entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            // The group is the action, the item id the track's index.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups or with an index no longer in the playlist go to the default
        // handling.
        if (item.getGroupId() != 6 || playlist == null || !playlist.isValidIndex(item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        // The item is stored before showDialog, since onPrepareDialog reads it to choose and start
        // the fetch.
        pendingTrackInfoItem = playlist.getItem(item.getItemId());
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    /** A fetched status page, or none, opens the info dialog; it may come from another thread. */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Cleared on the calling thread, so a cancel that comes later finds no task to stop.
        infoTask = null;
        pendingTrackInfoItem = null;
        // Posted to the main thread, because the dialogs and views may be touched only there.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackInfoTitle = audioItem.title;
                trackInfoShoutcast = "";
                // The status section is built only for a real result, never for null or the very
                // object empty() returns.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    // A song title is added after a blank line: a track "Radio" playing "Song"
                    // shows "Radio", an empty line, then "Song".
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                    }
                    // Any nonzero online value counts as online.
                    trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // A status page carries no tags, so artist, album and year are emptied and their
                // sections hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The view is kept in a field, because onPrepareDialog fills it on every later
            // showing.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear the flag, so a recreated screen does not
                            // show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Built again each time, since every path removes this dialog instead of dismissing
            // it.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling ends the fetch, so its late result opens nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                    }
                    pendingTrackInfoItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The progress dialog starts the fetch: a stream's status page, an asset's tags, a remote
     * file's tags. Without a track, as after the screen was made again, it ends in the error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem == null) {
                // With no track there is nothing to fetch, so the error task is posted instead.
                uiHandler.post(new Audio486247ErrorTask(this));
            } else if (audioItem.type.isLive()) {
                // A page already known to be bad is not fetched again; the dialog opens at once,
                // without a status section.
                if (audioItem.uri != null && !audioItem.uri.equals(lastBadHtml)) {
                    HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio486247ResultListener(this, audioItem));
                    infoTask = htmlFetchTask;
                    htmlFetchTask.execute(audioItem.uri);
                } else {
                    showTrackInfo(audioItem, TrackMetadata.empty());
                }
            } else if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio486247InfoListener(this, audioItem));
                try {
                    // A playlist folder is put in front of the asset name: folder "music" and uri
                    // "a.mp3" open "music/a.mp3".
                    String folder = playlist.folder;
                    AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + audioItem.uri : audioItem.uri);
                    // The task is recorded only once the file opened, so a failed open leaves
                    // nothing to cancel.
                    infoTask = assetInfoTask;
                    assetInfoTask.execute(fd);
                } catch (IOException e) {
                    // A missing asset is not an error: the info opens without tags through the
                    // posted task.
                    pendingTrackInfoItem = null;
                    uiHandler.post(new Audio486247ShowInfoTask(this, audioItem));
                }
            } else {
                // Any other track is taken as a remote file whose tags are read from its URI.
                StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio486247InfoListener(this, audioItem));
                infoTask = streamMetadataTask;
                streamMetadataTask.execute(audioItem.uri);
            }
        } else if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && !trackInfoTitle.isEmpty()
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each section shows only when its value is not empty, so a stream's dialog shows no
            // tag rows.
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after the dialog's content is laid out; before that the
            // view has no room to move.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    /** A section of the info dialog shows its heading, line and text only when it has a value. */
    private void showSection(int headingId, int lineId, int textId, String value) {
        // Null and empty values both hide the whole section: heading, line and text.
        int visibility = value != null && !value.isEmpty() ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so no old value is left in the view.
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected void setContentView() {
        // Gives the activity this layout, which holds the music controls stub and the recycler
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /** The controls keep the theme's colours. */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int selectedColor) {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent can be reached only when the checker finds it under "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type string, while the title comes from the screen's resources.
        return "Audio";
    }
}
