/*
 * An Android activity that shows one fixed audio playlist with player controls, binding to
 * AudioService for playback and to AudioCacheService for downloaded copies. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved by
 * Audio486230_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * copies into currentPlaylist, hands to the service and shows in the RecyclerView. Player
 * broadcasts and the polling progressRunnable keep the seek bar, time labels, title and play/pause
 * buttons current. Bindings and receivers are set up in onStart and released in onStop. Row
 * context menus drive ringtone setting behind a write-settings and storage permission chain,
 * sharing, track info dialogs and cache actions, while shuffle and repeat modes persist in shared
 * preferences.
 */
package com.Tortera.rinto;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons, which onCreate registers.
 * refreshAdapter passes it to the PlaylistAdapter constructor as both the row click listener and
 * the context menu listener, so row taps arrive in onItemClick and menu building in
 * onCreateContextMenu.
 */
public class Audio486230 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The context menu
     * shows DIALOG_GETTING_TRACK_INFO first. Its onPrepareDialog starts the background reader, and
     * showTrackInfo later removes it and shows DIALOG_TRACK_INFO with the gathered fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
     * which onActivityResult checks. It is set apart from the three codes below. Those three serve
     * as runtime permission request codes, as values of pendingRequestCode, and as keys that
     * checkStoragePermission and onRequestPermissionsResult map to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * Keys in the getAppPreferences file. Each holds the name() of a Playlist enum constant,
     * written by setShuffleMode or setRepeatMode and read back with valueOf by loadShuffleMode and
     * loadRepeatMode, so a stored value must match a current constant name exactly.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean initialized = true;

    // Defines for context menu actions
    private static final int MENU_SET_AS_RINGTONE = 1;
    /**
     * Each menu entry uses one of these values as its group id and the track position as its item
     * id. onContextItemSelected switches on the group id, so the values must stay distinct from
     * one another. onCreateContextMenu adds the share, track info and three sound entries, and
     * onContextItemSelected handles every value listed here.
     */
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_CACHED = 11;
    private static final int MENU_KEEP_CACHED_COPY = 12;
    private static final int MENU_CANCEL_CACHE_DOWNLOAD = 13;
    private static final int MENU_PLAY_FROM_BEGINNING = 14;
    private static final int MENU_PLAY_FROM_CLICK_POSITION = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_CACHED_COPY = 19;

    /**
     * Stays -1 until onCreate resolves it with AppName.getResourceId. The share actions pass it to
     * AppName.getText when no track text is available, so the fallback message names the app.
     */
    int appNameId = -1;

    /**
     * Static, so every instance of the activity shares one checker. It is used only through
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Pending request fields
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request across the rationale
     * dialog, the write-settings screen and the system permission prompt, since those callbacks
     * only get a request code back. When both are -1, nothing is pending. Every outcome path
     * (granted, cancelled, denied, finished) resets them to -1.
     */
    private int pendingTrackIndex = -1;

    // Player type to play files
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for notifications
    private Toast toast = null;

    /**
     * Obtained in onCreate. onStart registers all three receivers on it and onStop unregisters
     * them, which relies on onCreate having run before onStart, as the activity lifecycle
     * guarantees.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last toolbar swatch colour other than -1 received in onToolbarSwatchReady. It is
     * painted as the background of the music_controls bar.
     */
    private int swatchColor;

    /**
     * Both start as the same translucent white and are overwritten by applyThemeColors. Active
     * states (play/pause, shuffle on, repeat one or all, time and title text) use primaryColor,
     * and inactive indicators use secondaryColor.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called, and serviceBound when onServiceConnected
     * runs. onStart tests both flags so a bind still in flight is not requested again, and onStop
     * unbinds when either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu. onCreateContextMenu checks them to decide which
     * entries to add, and onContextItemSelected checks them again before acting, so clearing one
     * disables the entry and its action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Flipped on every run of the titleBlinker runnable. The current time label is shown when the
     * flag was true before the flip and hidden when it was false.
     */
    private boolean titleVisible = false;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string so a "no track" message is not blanked out.
     * onSaveInstanceState saves it and onCreate restores it.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so anything posted to it runs on the UI
     * thread. showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * When startFromBeginning is true, onServiceConnected or refreshAdapter plays track 0 and then
     * clears it. onCreate sets it to false. retainingInstance is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean startFromBeginning;
    private boolean retainingInstance;

    // The playlist that this activity is playing. Note that the active playlist may be retrieved
    // from the service itself; this one is used when the service is stopped.
    private Playlist currentPlaylist;

    // Playlist fields
    private int autoPlayTrack = -1;

    /**
     * Looked up and given its layout manager in onCreate. Many handlers call
     * recyclerView.getAdapter() without a null check, so they depend on onCreate having found
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, found in onCreateOptionsMenu when refreshNeeded is true and null
     * otherwise. startRefreshAnimation and stopRefreshAnimation expand and collapse its action
     * view.
     */
    private MenuItem refreshItem;

    // Track info variables
    String trackInfoTitle;
    /**
     * Contents of the track info dialog. fillTrackInfo writes them, onSaveInstanceState saves
     * them, onCreate restores them, and onPrepareDialog shows each non-empty one while hiding its
     * row when empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Get track info fields
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * When a live stream's URL equals this value, isLastTrackInfoChanged returns false and
     * onPrepareDialog shows empty metadata without fetching. It is volatile so a value written on
     * another thread is seen by the main thread. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;

    // Playlist and toolbar fields
    private boolean playlistExpandable;
    /**
     * refreshProgress records a refresh animation requested before refreshItem existed, and
     * onCreateOptionsMenu starts it once the item is found. refreshNeeded decides whether the
     * refresh item stays in the menu. playlistExpandable selects the manager-driven load, save and
     * expand path. All three survive recreation through the saved state.
     */
    private boolean refreshProgress;
    private boolean refreshNeeded;

    // Cache fields
    private AudioCacheService cacheService;
    /**
     * cacheService is set in cacheConnection. Cache actions call it directly when it is present
     * and otherwise send intents to AudioCacheService. onStop cancels cacheSyncTask and clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    // Audio service
    private AudioService audioService;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onCreate uses it, with
     * the restored state, to load the saved playlist with a 0 age limit, and onPrepareDialog fills
     * the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in the info dialog. showTrackInfo resets it to 0,
     * onSaveInstanceState captures it, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    // Playback control fields
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById and cached. onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheManager audioCacheManager;

    // Service connection for the player
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
            // Called when the connection is made
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Run before the playlist reconciliation so the seek bar, time and buttons match
            // whatever the service is already playing.
            refreshPlayerUi();

            // Blink the time if the active playlist is paused
            if (audioService != null
                    && isPlaylistActive()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            // Update playlist and autoplay if needed
            if (currentPlaylist != null && audioService != null) {
                final Playlist activePlaylist = audioService.getPlaylist();

                // There are three cases. If the service has no tracks, it gets our playlist. If it
                // holds the same playlist, the activity and the adapter adopt the service's
                // instance, so both act on one object and its current index. If it holds a
                // different playlist, the service is left alone and our list is shown but not
                // active.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // Set the service's playlist to our own
                    audioService.setPlaylist(currentPlaylist);

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (currentPlaylist.isSamePlaylist(activePlaylist)) {
                    // This is the same playlist, so use the service's playlist
                    currentPlaylist = activePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Update the playlist that the recycler view is using
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // Update playback status
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // Update shuffle and repeat indicators
            updateModeIndicators();
        }

        // Handle when the service is unexpectedly disconnected
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it stores the service and tells it which two data
     * files to use and preload. On disconnect it drops the cache manager.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
            // Called when the connection is made
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio486230_cache.dat");
        }

        // Handle when the service is unexpectedly disconnected
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            audioCacheManager = null;
        }
    };

    // Toggles the visibility of the current time view
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // The blinker can fire before the label is looked up or after onStop, so a missing
            // view is skipped.
            if (currentTimeView == null) {
                return;
            }

            if (titleVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleVisible = !titleVisible;
        }
    });

    // Handler that updates the progress bar in real time
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seconds = audioService.getPosition();

                // A position of -1 means the service has none. setProgress clamps -1 to the bar's
                // minimum of 0, and the label shows 0:00.
                if (seconds != -1) {
                    seekBar.setProgress(seconds);
                    setCurrentTime(TimeFormat.format(seconds));
                } else {
                    seekBar.setProgress(seconds);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Repeat every second
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Receiver for broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.Tortera.rinto.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Tortera.rinto.extra.STATE");
                intent.getIntExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlayerState constant. A
                // missing or unknown name throws instead of reaching the switch.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                // Update the UI
                switch (state) {
                    // While a track is being prepared, the pause button is shown because playback
                    // is about to start. The blink stops and the bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Reset the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // onStop clears seekBar, so it may need to be looked up again here. The title
                    // is blanked unless it currently shows the no_track message, which is left as
                    // it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string
                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi sets the bar's maximum from the new track's duration and
                    // restarts progressRunnable, which had stopped itself when playback stopped.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Redraw the list rows
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();

                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            } else if ("com.Tortera.rinto.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }

                // Applies a position pushed by the service, for example after a seek, without
                // waiting for the next poll.
                int seconds = intent.getIntExtra("com.Tortera.rinto.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seconds);
                setCurrentTime(TimeFormat.format(seconds));
            } else if ("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.Tortera.rinto.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track message. Otherwise, while the service is
                // stopped and the title is not already no_track, the title is blanked, matching
                // the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() ==
                            AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.Tortera.rinto.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Tortera.rinto.broadcast.ERROR".equals(action)) {
                // Get the error message
                String result = intent.getStringExtra("com.Tortera.rinto.extra.ERROR_MESSAGE");
                if (result != null) {
                    setTrackTitle(result);
                }
            }
        }
    }

    // Receiver for broadcasts from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Receiver for broadcasts from the setRingtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.Tortera.rinto.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Tortera.rinto.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receiver for messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only hand the new playlist to the service if it has none or it has this one
                boolean updateService = true;

                // && binds tighter than ||. The service is left alone when it is absent, or when
                // it holds a playlist that is not this one. For example, a service playing another
                // activity's list gives false, while a service with no playlist gives true.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }

                // Reuse the shuffle and repeat modes from the last playlist
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the new playlist
                Playlist newPlaylist = Audio486230_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Update the activity's playlist
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // updateServicePlaylist carries the service's current track over to the new
                    // list when the service holds the same playlist. The updateService block then
                    // hands the list over again and resets startIndex.
                    updateServicePlaylist(currentPlaylist);

                    // Update the adapter
                    refreshAdapter();
                    updateModeIndicators();

                    // Writes the loaded list back with the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    // Update player UI
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There is no saved playlist to load, so expand one
                expandPlaylist();
            } else if ("com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Only hand the new playlist to the service if it has none or it has this one
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }

                // Reuse the shuffle and repeat modes from the last playlist
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the new playlist
                Playlist newPlaylist = Audio486230_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Update the activity's playlist
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    updateServicePlaylist(currentPlaylist);

                    // Update the adapter
                    refreshAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh animation (expansion is finished)
                stopRefreshAnimation();
            } else if ("com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorText = intent.getStringExtra(
                        "com.Tortera.rinto.PlaylistManager.extra.STATUS");

                if (errorText != null) {
                    // The status extra must be a PlaylistStatus constant name. Only an expansion
                    // error has an effect, which is to stop the refresh spinner, since load and
                    // save errors start no animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each cached row's CacheItem into line with reality. Flags follow
     * whether a cache file is present on Wi-Fi, queued downloads are queued again when online,
     * stale PLAYING or STREAMING marks become STOPPED, and the service's current track gets
     * PLAYING, STREAMING or PAUSED. The result says whether any status was touched.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist playlist = currentPlaylist;
            boolean playlistChanged = false;

            if (playlist != null && cacheService != null) {
                boolean isOnWifi = NetworkUtils.isWifi(Audio486230.this);
                boolean isOnline = NetworkUtils.isConnected(Audio486230.this);

                if (audioService != null) {
                    // Get the current track and whether the playlists are the same
                    boolean playlistsAreSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = playlistsAreSame ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = currentPlaylist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        // Get the item at this index
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean trackMatchesService = item.isSameAs(current);

                        if (cacheService.isDownloaded(fromUri)) {
                            // Get the CacheItem
                            CacheItem cacheItem = cacheService.getItem(fromUri);

                            // A flagged item keeps its flag only when on Wi-Fi with its cache file
                            // present. An unflagged DOWNLOADED item is flagged under the same test
                            // and otherwise reset to NONE. For example, the same DOWNLOADED item
                            // is flagged on Wi-Fi but reset off Wi-Fi.
                            if (cacheItem.flagged) {
                                if (!(isOnWifi && isCacheFilePresent(cacheItem.fileName))) {
                                    // The item does not have a cache file
                                    cacheService.setItemFlag(fromUri, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnWifi && isCacheFilePresent(cacheItem.fileName)) {
                                    // The cache file is still present, so mark this track as persistent
                                    cacheService.setItemFlag(fromUri, true);
                                } else {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                playlistChanged = true;
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;

                            // Queued downloads are queued again only when there is a connection
                            // and the item can be downloaded. Live streams never are.
                            if (isOnline && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistsAreSame || !trackMatchesService)) {
                                // This track is marked as playing, but isn't, so stop it
                                cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The service's current track mirrors the service. Playing gives STREAMING
                        // or PLAYING, paused gives PAUSED. In any other state the row is skipped
                        // without counting as a change.
                        if (playlistsAreSame && trackMatchesService) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState
                                            .STREAMING);
                                } else {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState
                                            .PLAYING);
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }

                                cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            }

                            playlistChanged = true;
                        }
                    }
                } else {
                    // Without a service we can't verify status other than DOWNLOADED
                    int itemCount = currentPlaylist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        // Get the item at this index
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        // Skip this one if its track is not in the cache map
                        String fromUri = item.uri;
                        if (!cacheService.isDownloaded(fromUri)) {
                            continue;
                        }

                        // Get the CacheItem
                        CacheItem cacheItem = cacheService.getItem(fromUri);

                        if (cacheItem.flagged) {
                            if (isOnWifi && isCacheFilePresent(cacheItem.fileName)) {
                                continue;
                            }

                            // The item does not have a cache file
                            cacheService.setItemFlag(fromUri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            if (isOnWifi && isCacheFilePresent(cacheItem.fileName)) {
                                // The cache file is still present, so mark this track as persistent
                                cacheService.setItemFlag(fromUri, true);
                            } else {
                                cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                        }

                        playlistChanged = true;
                    }
                }
            } else if (currentPlaylist != null) {
                // The cache service is not bound
            }
            // Note whether we changed anything
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;

            // If anything was changed, update the RecyclerView
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486230_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the type name, so the event name is "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. A title with extras becomes, for example, title "Song",
     * album "A", artist "B" and no year giving "Song (A, B)". A URL is appended after a space when
     * hasUrl() is true. With no title the URI alone is used. The result is always wrapped in
     * listening_to, so even a null item gives that string with empty text.
     */
    private String getListeningText(final AudioItem item) {
        String text = "";

        if (item != null) {
            // Get the text describing the now playing information
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Add information about the track's album, artist and year
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackTitle += year;
                        }
                    }

                    trackTitle += ")";
                }

                text = trackTitle;

                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Format the text
        return getString(R.string.listening_to, text);
    }

    // Check if we have permission to write to storage
    private void checkStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                final DialogInterface.OnClickListener listener = new DialogInterface.
                        OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // One listener serves both buttons of showConfirmDialog and tells them
                        // apart by `which`. Only OK goes on to the system prompt, using the
                        // still-pending code. Every other answer drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system permission dialog
                                ActivityCompat.requestPermissions(Audio486230.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                // User cancelled the dialog
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                };
                // Back or an outside touch cancels the dialog without a button, so the pending
                // request is dropped here too.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Show the dialog
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has been granted already
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type. An unknown code does
                // nothing, and the pending pair is cleared either way.
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Load the saved playlist unless it is older than maxAge
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.Tortera.rinto.Audio486230.PlaylistManager.action.LOAD", null,
                this, Audio486230_PlaylistManager.class);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME",
                "Audio486230_playlist.json");
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // Fill in the track info fields from the item and its stream metadata
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // With metadata, the title gets two line separators and the song title when there is
        // one. The shoutcast text then has five lines: online status, current and server
        // listeners, peak, maximum and bit rate. Null metadata, or the object returned by
        // TrackMetadata.empty() (compared by reference), gives the bare title and no shoutcast
        // text. Artist, album and year are always cleared.
        String shoutcast;

        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + separator + separator + metadata.getSongTitle() :
                    item.title;

            shoutcast = getString(metadata.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, whether or not metadata was supplied.
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a reader's callback, so the dialog work is posted to the main-thread
     * handler. The task and pending item are cleared first, so a later cancel or save no longer
     * refers to a finished fetch. The fields are filled before showDialog because onPrepareDialog
     * reads them while the dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isLastTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the button with primaryColor and keeps its current shuffle drawable.
     * SEQUENTIAL and any other mode set the drawable again and dim it with secondaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Defines a helper method to set the shuffle mode
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        Playlist servicePlaylist;

        if (currentPlaylist != null) {
            // Update the shuffle mode
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null) {
            // Get the service's playlist
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service's playlist unless it already holds the same items as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !servicePlaylist.hasSameItems(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save this for the next time the activity loads
        SharedPreferences appPrefs = getAppPreferences();

        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the new mode is in place before loadShuffleMode
                // next reads it, for example in updateModeIndicators or a second button press.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon dimmed with secondaryColor. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the repeat icon, both in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Defines a helper method to set the repeat mode
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save this for the next time the activity loads
        SharedPreferences appPrefs = getAppPreferences();

        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by `which`. Dismissal without a
     * button goes to cancelListener, so callers must clear their pending state in both.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Update the play and pause button displays
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    // Whether a cached file with this name exists
    private boolean isCacheFilePresent(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    // Whether the URL differs from the last one that gave no track info
    private boolean isLastTrackInfoChanged(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair, then asks the user to open the system screen that grants this
     * package write-settings access. The screen returns through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which resumes with checkStoragePermission when access was
     * granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        Uri uri = Uri.parse("package:com.Tortera.rinto");
                        intent.setData(uri);

                        Audio486230.this.startActivityForResult(intent,
                                REQUEST_CODE_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        // User cancelled the dialog
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface
                .OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Show the dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    // Hand the new playlist to the service, keeping the service's current track and state
    private void updateServicePlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                if (!serviceList.equalsPlaylist(currentPlaylist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }

                    int currentTrackIndex = serviceList.getCurrentIndex();

                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // item and then by URI. For example, a track that moved from index 3 to 5
                    // after a refresh is found at 5. An index that is not valid leaves the new
                    // list's current index unchanged.
                    if (currentTrackIndex == -1 ||
                            !AudioItem.isSameTrack(serviceList.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            currentTrackIndex = playlist.indexOf(current);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }

                playlist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the primary colour comes from the toolbar theme when that attribute resolves, and
     * otherwise keeps its current value. The secondary colour is then derived from the primary
     * through the same theme, or equals it when there is no toolbar theme. Both are painted onto
     * the controls that exist.
     */
    private void applyThemeColors(final int overrideColor) {
        // A value of -1 means the primary color is taken from the toolbar theme
        if (overrideColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            primaryColor = overrideColor;
        }

        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId),
                    primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackName = (TextView) findViewById(R.id.track_title);

        if (trackName != null) {
            trackName.setTextColor(primaryColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);

        if (trackTime != null) {
            trackTime.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid index, not a live stream,
     * and for ringtones a telephony device. Each failure shows a toast and returns.
     * getRingtoneTypeName throws for types other than the three RingtoneManager ones, so callers
     * must pass one of those.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we have a playlist
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item for the selected position
        AudioItem item = null;

        if (currentPlaylist.isValidIndex(trackIndex)) {
            item = currentPlaylist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive()) {
            // The request can't be done; display a message
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            // The device doesn't have a telephony subsystem, so we can't do this
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Create an intent for the SetRingtoneService
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.Tortera.rinto.SetRingtoneService.AUDIO_FOLDER",
                currentPlaylist.folder);
        setRingtoneIntent.putExtra("com.Tortera.rinto.SetRingtoneService.RINGTONE_TYPE", type);

        startService(setRingtoneIntent);
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The index is an adapter position, because the item is fetched through the adapter. With no
     * service bound, only the playlist's current index moves. Otherwise the service gets our
     * playlist and a play intent. If not yet bound, it is bound and onServiceConnected refreshes
     * the UI, so the method returns early there.
     */
    private void playTrack(final int index) {
        // Update the playlist index
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Set the service's playlist to our own
            audioService.setPlaylist(currentPlaylist);

            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Start the player service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // Bind to the service if necessary
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Names the sound type for toast messages, and throws for any type other than the three
     * RingtoneManager constants.
     */
    private String getRingtoneTypeName(final int type) {
        int stringResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * statusText is updated even when the view is not found, so later comparisons and the saved
     * state still see the latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Expand the playlist
    private void expandPlaylist() {
        Intent intent = new Intent("com.Tortera.rinto.Audio486230.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio486230_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio486230/playlist_918010_787860_486230";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();

        // Set the PlaylistManager's playlist
        Audio486230_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the expand action's extras
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486230_track_files);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486230_track_titles);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486230_track_descriptions);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486230_track_types);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME",
                "Audio486230_playlist.json");
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expand action
        startService(intent);

        // Show the refresh animation
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The scroll position
     * saved under "listIndex" by savePlaybackPosition is restored, defaulting to the top. An
     * auto-play request plays only when the service is stopped, or paused on a different playlist,
     * and is consumed either way. Without one, startFromBeginning plays the first track under the
     * same test.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create an adapter for the RecyclerView
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio486230));
        } else {
            // Update the adapter's playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // getPreferences is this activity's own private file, separate from getAppPreferences.
        // savePlaybackPosition writes listIndex there, and a missing value scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // The request plays only when the service is stopped, or paused on another
                // playlist. Playback of this same list, playing or paused, is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!startFromBeginning) {
                    return;
                }

                boolean playlistsAreSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so an auto-play request also clears startFromBeginning.
            startFromBeginning = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        // Get the app's shared preferences
        return getSharedPreferences("com.Tortera.rinto.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With the preferences available, the stored name or OFF is always found. valueOf throws on a
     * name that is not a RepeatMode constant, so the fallbacks only apply when
     * getSharedPreferences returns null: the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        // Get the app's shared preferences
        SharedPreferences appPrefs = getAppPreferences();

        if (appPrefs != null) {
            String name = appPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        if (result == null) {
            // Use the current playlist's setting or the service's setting
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                // Use the default setting
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default name and final fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        // Get the app's shared preferences
        SharedPreferences appPrefs = getAppPreferences();

        if (appPrefs != null) {
            String name = appPrefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL
                    .name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        if (result == null) {
            // Use the current playlist's setting or the service's setting
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // Use the default setting
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
     * 0 is stored then. refreshAdapter reads "listIndex" back.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Store the player state and current track
                    if (currentPlaylist != null) {
                        // Requires the playlist's playerState to be non-null, because its name()
                        // is stored. The current index is stored alongside it, which is -1 when
                        // none is set.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android 6.0 there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True when the service is present and holds the same playlist as this activity. Receivers,
     * buttons and the seek bar all use this test to decide whether the service's state belongs to
     * this screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device with no
     * telephony, returns false, and that hides and blocks the ringtone option.
     */
    private boolean isPhone() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu is not built yet, the request is remembered in refreshProgress and
     * onCreateOptionsMenu starts the animation once refreshItem exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgress = false;
    }

    /**
     * Always looks the seek bar up again. When the playlist is active and the service has a track,
     * the bar's maximum, position, times and title come from the service and polling restarts
     * while playing. When inactive, everything resets to zero, the title shows no_track and the
     * rows are redrawn to clear any highlight.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set the seekbar's maximum based on the service's track duration
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached yet,
                    // nothing has been shown, or the title reads no_track, so an error message
                    // already on screen is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seconds = audioService.getPosition();

                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTime(TimeFormat.format(seconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    seconds = audioService.getDuration();
                    setTotalTime((seconds != -1) ? TimeFormat.format(seconds) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this playlist is active, though the time label follows the drag in any
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                                        final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            // Clear any selected item
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager saves whatever its static current playlist holds, so ours is published there
     * before the SAVE request.
     */
    private void savePlaylist() {
        // Start the PlaylistManager service to save the playlist
        Intent intent = new Intent("com.Tortera.rinto.Audio486230.PlaylistManager.action.SAVE", null,
                this, Audio486230_PlaylistManager.class);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME",
                "Audio486230_playlist.json");
        Audio486230_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Starts the blinking of the current time label, which shows playback is paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Forces the label visible when it stops blinking, since the blinker may have left it hidden.
     * Without a label, nothing is stopped.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the stored modes rather than the playlist's, so the buttons show what the next
     * playlist will receive.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        // Update the current track, then play it
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action as its group id and the row position as its item id, which
     * onContextItemSelected reads back. Track info is offered only when the row has an item. The
     * ringtone entry also requires a telephony device.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) {
                menu.add(MENU_SET_AS_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_SET_AS_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_SET_AS_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Get the parent classes for this activity from the resources as an array of strings
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls bar background unchanged. The primary colour is always
     * applied, and -1 there means applyThemeColors takes it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Coming back from the write-settings screen, a grant resumes the pending request with the
     * storage check. A refusal drops it.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Check if we can write settings
            if (canWriteSettings()) {
                // The user selected Allow, so try again to work with the selected track
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Reset the pending fields
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Respond to clicks on the control buttons
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int clickId = v.getId();

            if (clickId == R.id.play) {
                // Start playback on the service
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    final int index = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex()
                            : 0;

                    startIntent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (clickId == R.id.pause) {
                // Pause playback on the service
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (clickId == R.id.stop) {
                // Stop playback on the service
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (clickId == R.id.prev) {
                // Tell the service to replay the previous item
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        // Update the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (clickId == R.id.next) {
                // Tell the service to proceed to the next item
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // Treat this as a manual advance
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        // Update the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (clickId == R.id.indicator_shuffle) {
                // Toggle shuffle on/off
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickId == R.id.indicator_repeat) {
                // Cycle between repeat modes
                Playlist.RepeatMode currentMode = loadRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (currentMode) {
                    case OFF:
                        // One track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // All tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Respond to long-click menu actions
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Track menu entries are added with the action constant as the group id and the track
        // position as the item id (see onCreateContextMenu). So the position is read back from
        // getItemId and the action from getGroupId. An id of -1 carries no position and goes to
        // the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            case MENU_SET_AS_RINGTONE:
                // Ringtone, notification and alarm all use the same chain: write-settings access
                // first, then the storage permission, then setRingtone. The write-settings path
                // resumes through onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;
            case MENU_SET_AS_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND,
                                position);
                    }
                }
                break;
            case MENU_SET_AS_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        // Get the item at this index
                        AudioItem item = currentPlaylist.getItem(position);
                        if (item != null) {
                            // Get the text describing the item
                            String trackTitle = getListeningText(item);

                            // Uses the app-name message when the listening text is empty, then
                            // sends it as plain text.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        AppName.getText(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_TRACK_INFO:
                if (currentPlaylist != null) {
                    // Get the item at this index
                    AudioItem item = currentPlaylist.getItem(position);
                    // Records the item and shows the progress dialog. onPrepareDialog for that
                    // dialog then picks and starts the reader.
                    if (item != null) {
                        item.type.isLive();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_PLAY_CACHED:
                // Download the track if necessary, then play it
                if (currentPlaylist != null) {
                    // Get the item at this index
                    AudioItem item = currentPlaylist.getItem(position);
                    // Builds a PLAY intent for AudioService carrying the track index, playlist id,
                    // manager action prefix, title and a PendingIntent that reloads the saved
                    // playlist. The cache service fires it once the download is ready. Fresh
                    // IdGenerator request codes keep the two PendingIntents from replacing other
                    // ones built from similar intents.
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Create the intent that the cache service sends to the player service
                        // when the track is ready
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = item.title;

                        Intent intent = new Intent("com.Tortera.rinto.audio.action.PLAY", null,
                                this, AudioService.class);

                        intent.putExtra("com.Tortera.rinto.extra.TRACK_INDEX", position);
                        intent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            intent.putExtra("com.Tortera.rinto.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.Tortera.rinto.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio486230_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.Tortera.rinto.extra.TITLE", trackTitle);
                        }

                        // Prepare an intent to load the playlist if necessary
                        Intent loadIntent = Audio486230_PlaylistManager.createLoadIntent(this,
                                "Audio486230_playlist.json");

                        intent.putExtra("com.Tortera.rinto.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        // Create the pending intent to send to the cache service
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);

                        // Send the intent to the cache service
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with autoplay and the PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.Tortera.rinto.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.Tortera.rinto.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string
                                    .error_unable_to_start_audio_service, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_KEEP_CACHED_COPY:
                // Download the file to the cache, if it isn't downloaded
                if (currentPlaylist != null) {
                    // Get the item at this index
                    AudioItem item = currentPlaylist.getItem(position);
                    // Queues a download for keeping, either directly on the bound service, which
                    // returns true at once, or through a DOWNLOAD intent without autoplay.
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent(
                                "com.Tortera.rinto.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", false);

                        startService(cacheIntent);
                    }
                }
                break;
            case MENU_CANCEL_CACHE_DOWNLOAD:
                // Cancel the download
                if (currentPlaylist != null && cacheService != null) {
                    // Get the item at this index
                    AudioItem item = currentPlaylist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case MENU_PLAY_FROM_BEGINNING:
            case MENU_PLAY_FROM_CLICK_POSITION:
                // Start playback from the selected track
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing. Any other row is ignored.
            case MENU_PAUSE:
                // Pause playback on the service
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent startIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(startIntent);
                }
                break;
            case MENU_STOP:
                // Stop playback on the service
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent startIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(startIntent);
                }
                break;
            case MENU_REWIND:
                // Rewind the selected track to its beginning
                if (audioService != null && currentPlaylist != null) {
                    boolean rewound = false;

                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        // Update the saved playing position
                        if (cacheService != null) {
                            cacheService.setItemValue(currentPlaylist.getCacheKey(position), 0);
                        }

                        rewound = true;
                    } else if (cacheService != null) {
                        // Just update the saved playing position
                        cacheService.setItemValue(currentPlaylist.getCacheKey(position), 0);

                        rewound = true;
                    }

                    // Refresh the UI
                    if (rewound) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();

                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE_CACHED_COPY:
                // Delete the local file
                if (currentPlaylist != null) {
                    // Get the item at this index
                    AudioItem item = currentPlaylist.getItem(position);
                    if (item != null) {
                        // Update the cache's status and remove the cached file
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.Tortera.rinto.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", item.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio486230_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The inflated id is set to View.NO_ID, so the inflated root keeps whatever id
        // music_controls gives it. The later lookup of R.id.music_controls as a LinearLayout finds
        // that root only if the layout gives it this id.
        if (stub != null) {
            // Set the layout resource
            stub.setLayoutResource(R.layout.music_controls);

            // Inflate the music controls
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                // Hide the view stub
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is wired to onClick when the inflated layout has it. A missing
        // button is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Assumed present in the layout. The adapter is attached later by refreshAdapter once a
        // playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppName.getResourceId(this);
        }

        // Whether the track info dialog was shown or being prepared
        boolean trackInfoPreviouslyShown;

        // Retrieve any saved state
        if (savedInstanceState != null) {
            // Note whether we are showing the track information dialog
            trackInfoPreviouslyShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPreviouslyShown;

            // The last stream that gave no track info
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the item whose track info was being fetched
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                trackInfoPreviouslyShown = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPreviouslyShown = false;
        }

        // Check for a track to play automatically
        Intent intent = getIntent();

        if (intent != null) {
            // Only a fresh creation reads AutoPlayTrack. A recreated activity gets -1, so it does
            // not play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // Load the playlist if necessary
        if (Audio486230_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only determine whether the playlist is expandable if needed
            if (savedInstanceState == null) {
                // Use the resources to determine if the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio486230_track_types, R.array.Audio486230_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio486230_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Use the resources to determine if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio486230_track_types, R.array.Audio486230_track_files);

            // DAY_IN_MILLIS is one day, the same limit that onRestart passes.
            // 0 is passed instead while the track info dialog was shown or being prepared. A
            // PLAYLIST_NOT_LOADED answer leads to expandPlaylist.
            if (playlistExpandable) {
                // Mark that the playlist needs to be refreshed
                refreshNeeded = true;

                // Load the saved playlist, accepting any age while track info is involved
                loadPlaylist(!showingTrackInfo && !trackInfoPreviouslyShown ? DateUtils.DAY_IN_MILLIS
                        : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio486230/playlist_918010_787860_486230";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio486230_track_files,
                        R.array.Audio486230_track_titles,
                        R.array.Audio486230_track_descriptions,
                        R.array.Audio486230_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                refreshAdapter();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ads in the activity layout
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Paints the controls with theme colours until onToolbarSwatchReady supplies others.
        applyThemeColors(-1);
    }

    /**
     * The info dialog inflates a new view each time it is created and keeps it in trackInfoView
     * for onPrepareDialog. Its OK button and cancel both clear showingTrackInfo. Cancelling the
     * progress dialog cancels a running reader and removes the dialog, so it is rebuilt next time.
     * With no task running, the cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Create the options menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu XML resource
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            // Set the share menu item to always display
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            // Remove the refresh item from the menu
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show the ads in the activity layout
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any reader and drops the pending item and service reference, so a late callback
     * finds nothing to show.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    // Respond to options menu clicks
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string
                    .no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }

            result = true;
        } else if (id == R.id.refresh) {
            savePlaybackPosition();
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();

            result = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                result = true;
            }
        } else if (id == R.id.share) {
            String now = "";

            if (audioService != null && audioService.hasTrack()) {
                // Share the current title if we aren't playing a default one
                String nowPlayingText = audioService.getNowPlayingText();
                // Skips empty text and the no_track message so a default title is never shared.
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    now = getString(R.string.listening_to, nowPlayingText);
                }

                // If this item has a URL, add it to the message
                AudioItem nowPlayingItem = audioService.getCurrentItem();

                if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
                    if (now.length() > 0) {
                        now += " ";
                    }
                    now += nowPlayingItem.uri;
                }
            } else {
                // Without a track in the service, get the message from the playlist
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    now = getListeningText(currentPlaylist.getCurrentItem());
                }
            }

            if (now.length() == 0) {
                now = getString(R.string.listening_to,
                        AppName.getText(this, appNameId));
            }

            // Create an intent to share the message
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, now);
            startActivity(shareIntent);

            result = true;
        }

        if (!result) {
            // If we didn't process this menu option, call the parent class
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * The list position and player state are saved every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and current track
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Check which dialog is requesting onPrepareDialog
        if (id == DIALOG_TRACK_INFO) {
            // Fill in the view only while the track info is being shown
            if (showingTrackInfo && trackInfoView != null) {
                // Set the dialog's title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Set the artist or hide the row
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Same with the album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // And with the year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Same with the shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // And the description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
                                .scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out.
                            // Otherwise the content would still be too short to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the reader for the pending item. A live stream whose URL is not lastBadHtml
            // gets an HTML fetch; a live stream that last gave nothing shows empty info at once.
            // An asset is opened from the app's assets, and anything else goes to
            // StreamMetadataTask. Every path swaps the progress dialog for the info dialog, through
            // showTrackInfo or the Audio486230InfoListener and Audio486230ShowInfoTask helpers.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLive()) {
                    if (isLastTrackInfoChanged(item.uri)) {
                        pendingTrackInfoItem = item;

                        // Read the stream's metadata in the background
                        HtmlFetchTask fetchTask = new HtmlFetchTask(new Audio486230ResultListener(this, item));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        // No metadata
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    Audio486230InfoListener taskListener = new Audio486230InfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            String subfolder = currentPlaylist != null ? currentPlaylist.folder : null;

                            // For example, folder "tracks" and url "a.mp3" open "tracks/a.mp3"; a
                            // null or empty folder leaves the path as it is. A dialog restored
                            // before the playlist has loaded has no folder.
                            if (!(subfolder == null || "".equals(subfolder))) {
                                // The sub-folder is prefixed only when non-empty.
                                assetPath = subfolder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened drops the task and pending item, and
                            // the info is shown through Audio486230ShowInfoTask on a later handler
                            // message.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio486230ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(taskListener);
                        trackInfoTask = streamTask;

                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Dismiss the dialog asynchronously
                if (handler != null) {
                    // With no pending item, the progress dialog is removed with the error toast on
                    // a later message, after the current showDialog call has returned.
                    handler.post(new Audio486230ErrorTask(this));
                }
            }
        }
    }

    // Update the options menu when it is revealed
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = R.id.shuffle_mode_on;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }

                // Display a checkmark next to the active item
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                // Display a checkmark next to the active item
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result only carries the code, so the track comes from pendingTrackIndex. A refusal or an
     * empty result, as when the prompt is interrupted, does nothing. The pending pair is cleared
     * in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Respond to the requestCode based on the result
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * DAY_IN_MILLIS is one day. After an EXPANDED status the playlist is
     * expanded again; after SAVED it is reloaded with that limit. Other statuses, and
     * non-expandable playlists, leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio486230_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Reload the playlist unless it is younger than a day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here match those read in onCreate. The scroll position is read live from the dialog
     * while it is showing, and otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the player service unless already bound or binding,
     * and binds the cache service every time. It registers each receiver that is not already
     * registered, then refreshes the UI. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if necessary
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.Tortera.rinto.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.Tortera.rinto.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding is not guarded by a flag, because onStop unbinds it every time, which
        // keeps the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        // Register the receiver for player intents
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.rinto.broadcast.STATE_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.POSITION_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.TRACK_CHANGED");
            filter.addAction("com.Tortera.rinto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the receiver for ringtone results
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.rinto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Tortera.rinto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the receiver for messages from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Tortera.rinto.Audio486230.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. The sync task
     * is cancelled, both services are unbound, the receivers are unregistered and the cached views
     * are dropped, so nothing touches the UI while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // onServiceConnected starts the blink again on the next start.
        stopTitleBlink();

        if (playlistExpandable && !Audio486230_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audioService
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(cacheConnection);

        // Unregister the player receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        // Unregister the setRingtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Clear UI fields
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the superclass installs.
     */
    @Override
    protected void setContentView() {
        // Show the layout
        setContentView(R.layout.audio_main);
    }
}
